/*
 * Chooses the screen for a settings feature route: non-admin sessions get the settings screen with
 * a callback that ignores routes, "printer" gets the printer screen, and any other name gets the
 * generic feature screen; both feature screens pop back when done.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nordetix.pos.ui.screens.PrinterScreen
import com.nordetix.pos.ui.screens.SettingsFeatureScreen
import com.nordetix.pos.ui.screens.SettingsScreen

fun featureDestination(
    activity: MainActivity,
    feature: String,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        if (!activity.vm.session.isAdmin)
            SettingsScreen(activity.vm) {}
        else if (feature == "printer")
            PrinterScreen(activity.vm) { nav.popBackStack() }
        else
            SettingsFeatureScreen(activity.vm, feature) { nav.popBackStack() }
    }
