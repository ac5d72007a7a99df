/*
 * Shows the full sales list to admin sessions and the home screen to everyone else, with both
 * screens driven by the activity's shared vm.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nordetix.pos.ui.screens.HomeScreen
import com.nordetix.pos.ui.screens.SalesListScreen

class AdminSalesRoute(private val activity: MainActivity, private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        if (activity.vm.session.isAdmin) {
            // Selecting sale id 42 navigates to "receipt/42?autoPrint=false", opening its receipt
            // without printing; remember(nav) keeps that callback the same across recompositions
            // while the controller is unchanged.
            SalesListScreen(
                activity.vm, creditOnly = false,
                onSelect = remember(nav) { { id: String -> nav.navigate("receipt/$id?autoPrint=false") } })
        } else {
            HomeScreen(activity.vm, remember(nav) { { r: String -> nav.navigate(r) } })
        }
    }
}
