/*
 * Renders the home screen, handing it a callback that navigates to whichever route string the
 * screen passes.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nordetix.pos.ui.screens.HomeScreen

class HomeRoute(private val activity: MainActivity, private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // remember(nav) keeps that callback stable across recompositions while the controller
        // stays the same.
        HomeScreen(activity.vm, remember(nav) { { r: String -> nav.navigate(r) } })
    }
}
