package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.theme.primary
import com.nordetix.pos.ui.theme.primaryDark
import com.nordetix.pos.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Locale.US keeps month abbreviations the same on every device; the device time zone still
 * applies, e.g. "03 Feb 14:05".
 */
private val timeFmt = SimpleDateFormat("dd MMM HH:mm", Locale.US)

@Composable
private fun SaleRow(sale: Sale, list: List<SaleItem>, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(Color.White, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = timeFmt.format(Date(sale.createdAt)),
                color = textSecondary,
                fontSize = 12.sp
            )
            Text(
                text = sale.paymentMethod.uppercase(),
                color = primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            text = Money.format(sale.total),
            color = primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = sale.cashierName.ifBlank { "Cashier" },
            color = textSecondary,
            fontSize = 12.sp
        )
        // Every line item is listed with no limit, and an empty list leaves just the header lines.
        for (item in list) {
            Text(
                text = Money.qty(item.quantity) + " × " + item.productName,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
fun MovementsScreen(vm: PosAppViewModel) {
    // The Unit key makes this refresh run once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        vm.refreshHome()
    }
    val state = vm.movements.collectAsState()
    val state1 = vm.products.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val state2 = state1
        Text(
            text = "Stock history",
            color = primaryDark,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        LazyColumn {
            val list = state.value
            // Ids must be unique, because LazyColumn throws on duplicate keys.
            items(list, key = { it.id }) { movement ->
                // Resolve the product name for this movement from the current product list
                val product = state2.value.firstOrNull { it.id == movement.productId }
                Text(
                    text = (product?.name ?: "") + "  " + Money.qty(movement.quantity),
                    fontSize = 14.sp
                )
                Text(
                    text = timeFmt.format(Date(movement.createdAt)),
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }
    }
}
