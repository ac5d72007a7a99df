/*
 * Draws one inventory tile from the title, subtitle and icon at index i of items. A tap runs an
 * InventoryTabClick built from the title and the page, editing and adding states, and that handler
 * is remembered per title. Only the tile titled "Stock Level Warning" reads the products state,
 * where it shows how many products sit at or below their low-stock threshold.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.ui.theme.Danger as danger
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.PrimaryDark as primaryDark
import com.nordetix.pos.ui.theme.SurfaceTint as surfaceTint
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

@Composable
internal fun LazyGridItemScope.InventoryGridItemContent(
    items: List<Triple<String, String, ImageVector>>,
    i: Int,
    pageDelegate: MutableState<String>,
    editingDelegate: MutableState<Product?>,
    addingDelegate: MutableState<Boolean>,
    productsDelegate: State<List<Product>>
) {
    // Throws if i is outside items, so callers must pass an index within its bounds.
    val (title, subtitle, icon) = items[i]
    // Keyed on title only: the handler is rebuilt when the title changes, but new state objects
    // passed with the same title keep the old handler.
    val onClick = remember(title) {
        InventoryTabClick(
            title,
            pageDelegate,
            editingDelegate,
            addingDelegate
        )
    }
    // Background and clickable come before padding, so the whole rounded 158dp tile takes taps and
    // the padding only insets the content.
    Column(
        Modifier
            .fillMaxWidth()
            .height(158.dp)
            .background(Color.White, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(50.dp)
                .background(surfaceTint, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = title, tint = primary)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            title,
            color = primaryDark,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Text(
            subtitle,
            color = textSecondary,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
        // This is an exact string match, so any other title skips the products lookup.
        if (title == "Stock Level Warning") {
            val products = productsDelegate.value
            // Counts at or below the threshold: quantity 5 with threshold 5 is low, but quantity 6
            // is not.
            val lowCount = products.count { it.quantity <= it.lowStockThreshold }
            // With no low products nothing is drawn, so the tile never shows a zero.
            if (lowCount > 0) {
                Text(lowCount.toString(), color = danger, fontWeight = FontWeight.Bold)
            }
        }
    }
}
