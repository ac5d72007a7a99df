package com.nordetix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Held at top level with no captures, so each label lambda is built once and reused across
 * recompositions.
 */
internal val moreScreensLambda1: @Composable() RowScope.() -> Unit = {
    Text(text = "Chat on WhatsApp")
}

internal val moreScreensLambda2: @Composable() RowScope.() -> Unit = {
    Text(text = "Call")
}

internal val moreScreensLambda3: @Composable() RowScope.() -> Unit = {
    Text(text = "Sign Out")
}

internal val moreScreensLambda4: @Composable() RowScope.() -> Unit = {
    Text(text = "Cancel")
}

internal val moreScreensLambda5: @Composable() RowScope.() -> Unit = {
    Text(text = "‹ Back")
}
