package com.nordetix.pos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordetix.pos.data.local.entity.ZimraSettings
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.startOfMonth
import com.nordetix.pos.ui.theme.primaryDark
import com.nordetix.pos.ui.theme.textSecondary

@Composable
fun SettingsFeatureScreen(vm: PosAppViewModel, onDone: () -> Unit) {
    // Initial values are read once; later changes to the session or store profile do not refresh
    // these fields. A null value starts as an empty string.
    var shopName by rememberSaveable { mutableStateOf(vm.session.shopName ?: "") }
    var name by rememberSaveable { mutableStateOf(vm.session.displayName ?: "") }
    var contact by rememberSaveable { mutableStateOf(vm.storeProfile.value?.contact ?: "") }
    // Held with remember, not rememberSaveable, so unsaved ZIMRA edits reset to the stored
    // settings when the activity is recreated. Falls back to default ZimraSettings when none are
    // loaded yet.
    var zimra by remember { mutableStateOf(vm.zimraSettings.value ?: ZimraSettings()) }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())
    ) {
        Text("Profile", color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Display name") },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            singleLine = true
        )
        OutlinedTextField(
            value = contact,
            onValueChange = { contact = it },
            label = { Text("Store phone / email") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Spacer(Modifier.height(16.dp))
        // Persists only the name and contact. The shop name and ZIMRA fields have their own Save
        // buttons.
        PosButton("Save", Modifier.fillMaxWidth(), onClick = {
            vm.updateProfile(name, contact)
            onDone()
        })

        Spacer(Modifier.height(16.dp))
        Text("Shop name", color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = shopName,
            onValueChange = { shopName = it },
            label = { Text("Business name") },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            singleLine = true
        )
        Spacer(Modifier.height(16.dp))
        PosButton("Save", Modifier.fillMaxWidth(), onClick = {
            vm.saveShopName(shopName)
            onDone()
        })

        Spacer(Modifier.height(16.dp))
        Text("ZIMRA fiscal settings", color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = zimra.zimraDeviceId,
            onValueChange = { zimra = zimra.copy(zimraDeviceId = it) },
            label = { Text("ZIMRA device / fiscal ID (optional)") },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            singleLine = true
        )
        OutlinedTextField(
            value = zimra.receiptFooter,
            onValueChange = { zimra = zimra.copy(receiptFooter = it) },
            label = { Text("Receipt footer text") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = zimra.fiscalEnabled,
                onCheckedChange = { zimra = zimra.copy(fiscalEnabled = it) }
            )
            Text("Enable fiscal receipt stub on every invoice")
        }
        Spacer(Modifier.height(16.dp))
        PosButton("Save", Modifier.fillMaxWidth(), onClick = {
            vm.saveZimraSettings(zimra)
            onDone()
        })
    }
}

// A clickable settings entry; disabled rows are drawn in the secondary text colour.
@Composable
private fun SettingRow(title: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The outer 2dp padding sits outside the clickable area, so the gap between rows takes no
    // taps. The inner 15dp falls inside it, enlarging the touch target.
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 15.dp),
        color = if (enabled) primaryDark else textSecondary,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun ReportsScreen(vm: PosAppViewModel) {
    // Runs once each time the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.refreshHome() }
    val sales by vm.sales.collectAsState()
    val expenses by vm.expenses.collectAsState()
    // Recomputed on each recomposition, so the window moves to the new month without reopening the
    // screen.
    val monthStart = startOfMonth()
    // Non-admins see only their own sales, while the expense total below stays shop-wide for every
    // user.
    val monthSales = sales.filter { it.createdAt >= monthStart && (vm.session.isAdmin || it.cashierId == vm.session.userId) }
    // Every method except the exact string "credit" counts as cash. For example, sales of 10 cash,
    // 5 card and 7 credit give cash 15 and credit 7.
    val cash = monthSales.filter { it.paymentMethod != "credit" }.sumOf { it.total }
    val credit = monthSales.filter { it.paymentMethod == "credit" }.sumOf { it.total }
    val expMonth = expenses.filter { it.createdAt >= monthStart }.sumOf { it.amount }
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top
    ) {
        Text("Reports", color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("This month", color = textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        ReportCard("Cash sales", Money.format(cash))
        ReportCard("Credit sales", Money.format(credit))
        ReportCard("Expenses", Money.format(expMonth))
        // Credit sales are left out. For example, cash 15 and expenses 4 show a net of 11.
        ReportCard("Net (cash \u2212 expenses)", Money.format(cash - expMonth))
        ReportCard("Transactions", monthSales.size.toString())
    }
}
