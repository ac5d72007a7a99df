/*
 * Holds reusable Compose content lambdas for inventory screen buttons and section titles, which
 * callers pass as content slots instead of writing Text inline. The button labels are RowScope
 * extensions, so they fit a row-shaped content slot. The two titles take no receiver and share a
 * bold fixed color.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.nordetix.pos.ui.theme.Primary as primary

internal val downloadTemplateLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Download Template")
}

internal val importExcelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Import Excel")
}

/**
 * This is the only button label with its own styling: bold text in the theme's Primary color,
 * imported under the lowercase alias primary.
 */
internal val addProductLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ Product", color = primary, fontWeight = FontWeight.Bold)
}

internal val restockLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Restock")
}

/**
 * Shows the same unstyled text as restockLabel.
 */
internal val warningRestockLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Restock")
}

internal val loadStarterLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Load")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

/**
 * This is a plain () -> Unit rather than a RowScope extension, so it can be passed where no row
 * receiver is provided.
 */
internal val lowStockAlertsTitle: @Composable () -> Unit = {
    Text(
        text = "Low Stock Alerts",
        fontWeight = FontWeight.Bold,
        color = Color(0xFF92400E)
    )
}

internal val expiryManagerTitle: @Composable () -> Unit = {
    Text(
        text = "Expiry Manager",
        fontWeight = FontWeight.Bold,
        color = Color(0xFF92400E)
    )
}

internal val editLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Edit")
}

internal val historyLabel: @Composable RowScope.() -> Unit = {
    Text(text = "History")
}
