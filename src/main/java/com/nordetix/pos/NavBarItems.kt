/*
 * Builds the four bottom-bar tabs, choosing labels and routes by vm.session.isAdmin, and marks one
 * selected from the route string NavBar passes in. Each click navigates to that tab's route as a
 * single-top destination.
 */
package com.nordetix.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController

import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

class NavBarItems(private val activity: MainActivity, private val route: String, private val nav: NavHostController) {

    @Composable
    fun RowScope.Content() {
        val vm = activity.vm
        // Local data class holding only what one bar item needs: the destination route, the label
        // (also used as the icon's content description) and the icon.
        data class Tab(val route: String, val label: String, val icon: ImageVector)
        // Admins and cashiers get different tab sets.
        val tabs = if (vm.session.isAdmin) listOf(
            Tab("home",     "Home",    Icons.Outlined.Home),
            Tab("pos",      "Sell",    Icons.Outlined.PointOfSale),
            Tab("credit",   "Clients", Icons.Outlined.People),
            Tab("settings", "More",    Icons.Outlined.MoreHoriz),
        ) else listOf(
            Tab("home",        "Home",         Icons.Outlined.Home),
            Tab("pos",         "POS",          Icons.Outlined.PointOfSale),
            Tab("creditsales", "Credit sales", Icons.Outlined.People),
            Tab("settings",    "More",          Icons.Outlined.MoreHoriz),
        )
        // Worked cases: route "receipt/17" selects Sell/POS and "zimra" selects More. For a
        // cashier, "creditsales" selects only the Credit sales tab, because the home rule excludes
        // it unless the session is admin; for an admin it selects Home. A route in no list, such
        // as "credit" for a cashier, highlights nothing.
        tabs.forEach { tab ->
            // A tab also stays selected on the screens reached from it.
            val selected = when (tab.route) {
                "pos" -> route == "pos" || route.startsWith("receipt/")
                "home" -> route in listOf("home","inventory","reports","itemssold","expenses","mysales","allsales","creditsales","movements","staff") && (vm.session.isAdmin || route != "creditsales")
                "settings" -> route in listOf("settings","profile","shopname","zimra","printer")
                else -> route == tab.route
            }
            /**
             * launchSingleTop stops repeated taps on the current tab from stacking another copy of
             * the same destination.
             */
            NavigationBarItem(selected = selected,
                onClick = { nav.navigate(tab.route) { launchSingleTop = true } },
                icon = { Icon(tab.icon, contentDescription = tab.label) }, label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = primary, selectedTextColor = primary,
                    indicatorColor = Color(0xFFE3F2FD), unselectedIconColor = textSecondary,
                    unselectedTextColor = textSecondary))
        }
    }
}
