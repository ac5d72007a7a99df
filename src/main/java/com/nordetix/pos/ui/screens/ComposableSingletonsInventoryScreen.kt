package com.nordetix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.nordetix.pos.ui.theme.Primary as primary

/**
 * Top-level and capture-free, so one instance is shared by every caller and recomposition always
 * sees the same lambda. The RowScope receiver matches Material3 button content slots.
 */
internal val inventoryLambda1: @Composable() RowScope.() -> Unit = InventoryScreenLambda1@{
    Text(text = "Download Template")
}

internal val inventoryLambda2: @Composable() RowScope.() -> Unit = InventoryScreenLambda4@{
    Text(text = "Import Excel")
}

internal val inventoryLambda3: @Composable() RowScope.() -> Unit = InventoryScreenLambda12@{
    // Only this label sets its own color and weight; the rest take them from the surrounding
    // content defaults.
    Text(text = "+ Product", color = primary, fontWeight = FontWeight.Bold)
}

internal val inventoryLambda4: @Composable() RowScope.() -> Unit = InventoryScreenLambda17@{
    Text(text = "Restock")
}

internal val inventoryLambda5: @Composable() RowScope.() -> Unit = InventoryScreenLambda20@{
    Text(text = "Restock")
}

internal val inventoryLambda6: @Composable() RowScope.() -> Unit = InventoryScreenLambda23@{
    Text(text = "Load")
}

internal val inventoryLambda7: @Composable() RowScope.() -> Unit = InventoryScreenLambda27@{
    Text(text = "Cancel")
}

/**
 * No receiver, so this fits plain () -> Unit slots rather than RowScope content.
 */
internal val inventoryLambda8: @Composable() () -> Unit = InventoryScreenLambda30@{
    Text(
        text = "Low Stock Alerts",
        fontWeight = FontWeight.Bold,
        color = Color(0xFF92400E)
    )
}

internal val inventoryLambda9: @Composable() () -> Unit = InventoryScreenLambda32@{
    Text(
        text = "Expiry Manager",
        fontWeight = FontWeight.Bold,
        color = Color(0xFF92400E)
    )
}

internal val inventoryLambda10: @Composable() RowScope.() -> Unit = InventoryScreenLambda36@{
    Text(text = "Edit")
}

internal val inventoryLambda11: @Composable() RowScope.() -> Unit = InventoryScreenLambda39@{
    Text(text = "History")
}
