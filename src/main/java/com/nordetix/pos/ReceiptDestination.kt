/*
 * Shows the receipt for the sale id and auto-print flag read from the back stack entry's
 * arguments, with an empty id and false as defaults when they are absent.
 */
package com.nordetix.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.nordetix.pos.ui.screens.ReceiptScreen

/**
 * Finishing clears the cart before leaving, so the cart is already cleared when the pos screen
 * shows again.
 */
fun receiptDestination(
    activity: MainActivity,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        ReceiptScreen(activity.vm,
        it.arguments?.getString("saleId") ?: "", it.arguments?.getBoolean("autoPrint") ?: false,
        // Return to an existing "pos" entry, or open a fresh one above "home"
        onDone = { activity.vm.clearCart(); if (!nav.popBackStack("pos", inclusive = false)) nav.navigate("pos") { launchSingleTop = true; popUpTo("home") { inclusive = false } } },
        onPrinterSetup = { nav.navigate("printer") })
    }
