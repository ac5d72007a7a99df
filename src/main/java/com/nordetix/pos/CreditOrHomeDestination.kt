/*
 * Shows the credit screen to an admin session and the home screen otherwise, with both screens
 * given the activity's view model.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nordetix.pos.ui.screens.CreditScreen
import com.nordetix.pos.ui.screens.HomeScreen

fun creditOrHomeDestination(
    activity: MainActivity,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        if (activity.vm.session.isAdmin) {
            CreditScreen(activity.vm)
        } else {
            // The home screen reports a route string, which is pushed onto the back stack with
            // default navigation options.
            HomeScreen(activity.vm) { nav.navigate(it) }
        }
    }
