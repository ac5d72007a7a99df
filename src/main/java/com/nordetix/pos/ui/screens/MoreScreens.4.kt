package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.startOfToday
import com.nordetix.pos.ui.theme.bg
import com.nordetix.pos.ui.theme.primary
import com.nordetix.pos.ui.theme.primaryDark
import com.nordetix.pos.ui.theme.textSecondary

@Composable
fun ItemsSoldScreen(vm: PosAppViewModel) {
    // Runs once when the screen enters composition, so the lists are reloaded on each visit.
    LaunchedEffect(Unit) { vm.refreshHome() }
    val sales by vm.sales.collectAsState()
    val saleItems by vm.saleItems.collectAsState()

    // Cashiers only see their own sales; admins see all of them.
    val visibleSales = sales
        .filter { vm.session.isAdmin || it.cashierId == vm.session.userId }
    val today = startOfToday()
    val todaysSales = visibleSales.filter { it.createdAt >= today }
    // A set of IDs makes the per-item membership test below constant time.
    val todaysSaleIds = todaysSales.map { it.id }.toSet()
    val todaysItems = saleItems
        .filter { it.saleId in todaysSaleIds }

    // Lines are merged by product name, so different products that share a name add up in one row.
    val grouped = todaysItems.groupBy { it.productName }
    val rows = grouped.map { (_, items) ->
        val name = items.first().productName
        // Quantities are summed as Double so whole and fractional amounts add together.
        val qty = items.sumOf { item -> item.quantity.toDouble() }
        // Line totals always include VAT.
        val total = items.sumOf { item -> if (item.vatInclusive) item.subtotal else item.subtotal + item.vatAmount }
        Triple(name, qty, total)
    }.sortedByDescending { it.second }

    // Unlike the list below, this is not limited to today and sums each sale's own total, but
    // still only covers the sales this user may see.
    val allTimeRevenue = visibleSales.sumOf { it.total }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Items Sold",
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            color = primaryDark
        )
        Spacer(Modifier.height(10.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(18.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "ALL-TIME REVENUE",
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                color = textSecondary
            )
            Text(
                Money.format(allTimeRevenue),
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                color = primary
            )
            Text(
                "${visibleSales.size} transactions",
                fontSize = 12.sp,
                color = textSecondary
            )
        }
        Text(
            "SOLD TODAY",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = textSecondary,
            modifier = Modifier.padding(top = 18.dp, bottom = 7.dp)
        )
        if (rows.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 35.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("No items sold today", fontSize = 14.sp, color = textSecondary)
            }
        } else {
            LazyColumn {
                // Keys must be unique in a LazyColumn; the groupBy on product name guarantees one
                // row per name, so the name is safe to use as the key.
                items(rows, key = { it.first }) { row ->
                    SoldProductRow(row)
                }
            }
        }
    }
}
