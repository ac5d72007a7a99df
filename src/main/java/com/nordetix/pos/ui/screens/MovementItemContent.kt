/*
 * Renders one stock-movement card for a lazy list. The index picks a movement from items, and its
 * product is found by id in the observed product list. Reading productsDelegate.value here makes
 * the card recompose when that list changes.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.theme.Danger
import com.nordetix.pos.ui.theme.Primary
import com.nordetix.pos.ui.theme.TextSecondary

import java.util.Date

class MovementItemContent(
    private val items: List<StockMovement>,
    private val productsDelegate: State<List<Product>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // This is a linear search on every composition. If no product has this id, p is null.
        val p = productsDelegate.value.firstOrNull { it.id == m.productId }
        // The padding before background leaves a 6dp gap outside the white card, and the padding
        // after it insets the text by 12dp.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(12.dp)
        ) {
            // An unknown product shows the first 8 characters of its id instead of a name.
            Text(p?.name ?: m.productId.take(8), fontWeight = FontWeight.SemiBold)
            Text(
                "${m.reason} · ${Money.qty(m.changeQty)}",
                color = if (m.changeQty < 0) Danger else Primary,
            )
            // Date reads createdAt as epoch milliseconds.
            Text(timeFmt.format(Date(m.createdAt)), color = TextSecondary, fontSize = 12.sp)
        }
    }
}
