/*
 * Limits the movements screen to admin sessions; any other session is shown the home screen, whose
 * callback passes route strings straight to the controller.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nordetix.pos.ui.screens.HomeScreen
import com.nordetix.pos.ui.screens.MovementsScreen

class MovementsRoute(private val activity: MainActivity, private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // The vm's session decides the screen, so a non-admin landing on this route sees home
        // instead.
        if (activity.vm.session.isAdmin)
            MovementsScreen(activity.vm)
        else
            HomeScreen(activity.vm, remember(nav) { { r: String -> nav.navigate(r) } })
    }
}
