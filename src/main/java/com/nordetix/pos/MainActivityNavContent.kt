/*
 * Builds the app's navigation graph inside the scaffold's padding, mapping each string route to a
 * screen driven by the activity's shared view model. Most routes hand off to helper functions that
 * receive the activity, the controller and the back-stack entry. The admin checks read the session
 * flag each time the destination composes. Sales lists open receipts by navigating to the
 * parameterised receipt route.
 */
package com.nordetix.pos

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.nordetix.pos.ui.screens.ExpensesScreen
import com.nordetix.pos.ui.screens.HomeScreen
import com.nordetix.pos.ui.screens.InventoryScreen
import com.nordetix.pos.ui.screens.ItemsSoldScreen
import com.nordetix.pos.ui.screens.ReportsScreen
import com.nordetix.pos.ui.screens.SalesListScreen

@Composable
internal fun MainActivityNavContent(
    padding: PaddingValues,
    navController: NavHostController,
    activity: MainActivity,
) {
    // Applying the padding to the NavHost itself gives every destination the same insets without
    // each screen handling them.
    val modifier = Modifier.padding(padding)
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = modifier,
    ) {
        composable("home") { entry -> HomeRoute(activity, navController).run { Content(entry) } }
        composable("pos") { entry -> posDestination(activity, navController)(this, entry) }
        composable("credit") { entry -> creditOrHomeDestination(activity, navController)(this, entry) }
        composable("settings") { entry -> settingsDestination(activity, navController)(this, entry) }
        // Admin-only screens fall back to the home screen for other users
        composable("inventory") {
            if (activity.vm.session.isAdmin) InventoryScreen(activity.vm)
            else HomeScreen(activity.vm) { route -> navController.navigate(route) }
        }
        composable("reports") { ReportsScreen(activity.vm) }
        composable("itemssold") { ItemsSoldScreen(activity.vm) }
        composable("expenses") {
            if (activity.vm.session.isAdmin) ExpensesScreen(activity.vm)
            else HomeScreen(activity.vm) { route -> navController.navigate(route) }
        }
        composable("mysales") {
            // Tapping a sale builds a concrete receipt route, for example sale 42 gives
            // "receipt/42?autoPrint=false", so the receipt is opened with printing off.
            SalesListScreen(activity.vm, true) { saleId: String ->
                navController.navigate("receipt/$saleId?autoPrint=false")
            }
        }
        composable("allsales") { entry -> AdminSalesRoute(activity, navController).run { Content(entry) } }
        composable("creditsales") { entry -> SalesRoute(activity).run { Content(entry) } }
        composable("movements") { entry -> MovementsRoute(activity, navController).run { Content(entry) } }
        composable("staff") { entry -> staffOrHomeDestination(activity, navController)(this, entry) }
        // saleId is a path argument with no declared type, so it arrives as a string. autoPrint is
        // an optional query argument, so navigating to "receipt/42" alone still matches and yields
        // false.
        composable(
            "receipt/{saleId}?autoPrint={autoPrint}",
            arguments = listOf(navArgument("autoPrint") {
                type = NavType.BoolType
                defaultValue = false
            }),
        ) { entry -> receiptDestination(activity, navController)(this, entry) }
        // These four routes share one handler, which is given the route string so it can pick what
        // to show.
        listOf("profile", "shopname", "zimra", "printer").forEach { route ->
            composable(route) { entry -> featureDestination(activity, route, navController)(this, entry) }
        }
    }
}
