package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.theme.primary
import com.nordetix.pos.ui.theme.primaryDark
import com.nordetix.pos.ui.theme.textSecondary

@Composable
private fun ReportCard(title: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
        .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
        Text(title, color = textSecondary, fontSize = 12.sp)
        Text(value, color = primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SalesListScreen(vm: PosAppViewModel, onlyMine: Boolean, creditOnly: Boolean = false, onSelect: (String) -> Unit = {}) {
    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.refreshHome() }
    val sales by vm.sales.collectAsState()
    val saleItems by vm.saleItems.collectAsState()
    // Admins see every sale unless only their own are asked for; others only see their own.
    val visible = sales.filter { ((!onlyMine && vm.session.isAdmin) || it.cashierId == vm.session.userId) && (!creditOnly || it.paymentMethod == "credit") }
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        val title = if (creditOnly) "Credit Sales" else if (onlyMine) "My Sales" else "All Sales"
        Text(title, color = primaryDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Sales grouped by day, newest first, each group under a date header.
        val grouped = visible.sortedByDescending { it.createdAt }.groupBy { dayKey(it.createdAt) }
        LazyColumn {
            grouped.forEach { (day, daySales) ->
                item(key = "date-$day") { dayHeader(day) }
                items(daySales, key = { it.id }) { s -> saleRow(s, onSelect, saleItems) }
            }
        }
    }
}

/**
 * New formatters on each call avoid sharing a SimpleDateFormat, which is not thread-safe. The key
 * uses the device's default time zone, so sales are grouped by local calendar day.
 */
private fun dayKey(ms: Long): String =
    java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(ms))

// Maps a "yyyy-MM-dd" key to TODAY, YESTERDAY or a full date; returns the key itself if it can't be parsed.
private fun dayLabel(day: String): String {
    val today = dayKey(System.currentTimeMillis())
    val yesterday = dayKey(System.currentTimeMillis() - 86_400_000L)
    return when (day) {
        today -> "TODAY"
        yesterday -> "YESTERDAY"
        else -> try {
            val f = java.text.SimpleDateFormat("EEEE, dd MMM yyyy", java.util.Locale.getDefault())
            // A malformed key makes parse throw, and the catch below then shows the raw key.
            f.format(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).parse(day)!!)
        } catch (e: Throwable) { day }
    }
}
