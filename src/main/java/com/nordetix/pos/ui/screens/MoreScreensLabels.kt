/*
 * Provides button content lambdas for the more-screens actions. Each is a RowScope extension that
 * renders one unstyled Text.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val whatsAppLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Chat on WhatsApp")
}

internal val callLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Call")
}

internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Sign Out")
}

/**
 * Shows the same text as cancelLabel in the same package. A distinct name is needed because two
 * internal top-level values with one name in one package would clash.
 */
internal val moreScreensCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(text = "‹ Back")
}
