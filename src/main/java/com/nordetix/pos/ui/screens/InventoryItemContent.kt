/*
 * Renders one inventory card in a lazy list. The caller invokes it per index; it reads the product
 * at that position from items and lays out the name, a status label, quantity and threshold text,
 * a progress bar and a Restock button. The restocking state is shared with the caller and is only
 * handed to the button's click handler here.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.theme.Danger as danger
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

/** One white card per product, flagged OUT when nothing is left and LOW otherwise. */
internal class InventoryItemContent(
    private val items: List<Product>,
    private val restocking: MutableState<Product?>,
) {
    /**
     * index must lie in 0 until items.size, or the lookup below throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Modifier order matters: the outer 5 dp gap sits outside the white rounded background,
        // and the 14 dp padding applied after it insets the content inside the card.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(14.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(item.name, fontWeight = FontWeight.SemiBold)
                // A quantity of 0.0 or -2.0 gives OUT, and 0.5 gives LOW.
                Text(
                    if (item.quantity <= 0.0) "OUT" else "LOW",
                    color = danger,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                "${Money.qty(item.quantity)} remaining · threshold ${Money.qty(item.lowStockThreshold)}",
                color = textSecondary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Both the progress value and the click handler are remembered with item as the key.
            // They are rebuilt when the product at this index changes and are otherwise reused
            // across recompositions.
            LinearProgressIndicator(remember(item) { StockLevelFraction(item) }, Modifier.fillMaxWidth())
            TextButton(onClick = remember(item) { WarningRestockClick(item, restocking) }) {
                Text("Restock")
            }
        }
    }
}
