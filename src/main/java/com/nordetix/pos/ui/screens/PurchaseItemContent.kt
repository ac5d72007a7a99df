/*
 * Renders one purchase as a card row in a lazy list, given the list scope and an index. It reads
 * the purchase at that index and shows its name, quantity and cost, supplier and note, delivery
 * time and creator. Staff names come from a shared State of profiles read during composition, so a
 * change to that list recomposes the rows.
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

import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Row content for one purchase in the inventory purchase history list.
internal class PurchaseItemContent(
  private val items: List<Purchase>,
  private val staff: State<List<Profile>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or this throws IndexOutOfBoundsException.
    val purchase = items[index]
    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp).background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp)) {
      Text(purchase.productName, fontWeight = FontWeight.SemiBold)
      // The total is quantity times cost price before formatting, so quantity 3 at cost 2.5 gives
      // 7.5.
      Text("+${Money.qty(purchase.quantity)} · ${Money.format(purchase.costPrice)} each · total ${Money.format(purchase.quantity * purchase.costPrice)}", color = primary, fontSize = 13.sp)
      // Blank parts are dropped, so a lone supplier shows without a separator; when both are blank
      // the placeholder is shown.
      Text(listOf(purchase.supplier, purchase.note).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "No supplier note" }, color = textSecondary, fontSize = 12.sp)
      // createdAt is read as epoch milliseconds and formatted in the default locale and time zone.
      val delivered = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(purchase.createdAt))
      // Falls back to the first 8 characters of the creator id when no staff profile matches.
      val staffName = staff.value.firstOrNull { it.id == purchase.createdBy }?.fullName ?: purchase.createdBy.take(8)
      Text("$delivered · $staffName", color = textSecondary, fontSize = 11.sp)
    }
  }
}
