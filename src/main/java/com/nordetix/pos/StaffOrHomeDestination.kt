/*
 * Shows the staff screen to an admin session and the home screen otherwise; isAdmin is read each
 * time the content composes, not when the destination is built.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nordetix.pos.ui.screens.HomeScreen
import com.nordetix.pos.ui.screens.StaffScreen

fun staffOrHomeDestination(
    activity: MainActivity,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        if (activity.vm.session.isAdmin) {
            StaffScreen(activity.vm)
        } else {
            HomeScreen(activity.vm) { nav.navigate(it) }
        }
    }
