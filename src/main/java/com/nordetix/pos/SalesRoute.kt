/*
 * Renders the unfiltered sales list (creditOnly = false) with no admin check and no selection
 * callback, unlike the admin sales route.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.nordetix.pos.ui.screens.SalesListScreen

class SalesRoute(private val activity: MainActivity) {

    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        SalesListScreen(activity.vm, creditOnly = false)
    }
}
