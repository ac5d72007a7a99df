/*
 * Shows the settings screen and navigates to whatever route string its callback reports, pushing
 * that route onto the back stack with default options.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nordetix.pos.ui.screens.SettingsScreen

fun settingsDestination(
    activity: MainActivity,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { SettingsScreen(activity.vm) { r -> nav.navigate(r) } }
