/*
 * Shows the point-of-sale screen; when it reports a sale id, this navigates to that sale's receipt
 * route with automatic printing requested.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nordetix.pos.ui.screens.PosScreen

fun posDestination(
    activity: MainActivity,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { PosScreen(activity.vm) { nav.navigate("receipt/$it?autoPrint=true") } }
