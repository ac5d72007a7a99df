/*
 * Compose screens for the settings menu and its sub-pages, monthly reports, items sold today,
 * day-grouped sales lists, stock history, a generic two-column list and expenses. Most screens
 * call vm.refreshHome() once on entering composition, then collect the view model's sales,
 * saleItems, expenses, movements or products flows and filter and sum them during each
 * composition. Role checks on vm.session decide what a user sees: non-admins get only the password
 * row in settings, and sales are limited to those whose cashierId equals session.userId. Edits go
 * back through view model calls such as changePassword, updateProfile, saveShopName,
 * saveZimraSettings, addExpense and logout, while dialog visibility and form values live in local
 * Compose state. A shared time formatter and the dayKey and dayLabel helpers turn millisecond
 * timestamps into row times and date headers.
 */
package com.nordetix.pos.ui.screens

import com.nordetix.pos.ui.components.FeatherText
import com.nordetix.pos.ui.components.PosInputField
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.nordetix.pos.data.local.entity.Expense
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.ZimraSettings
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.FormGroup
import com.nordetix.pos.ui.components.PosTextField
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.startOfMonth
import com.nordetix.pos.ui.startOfToday
import com.nordetix.pos.ui.theme.Bg as bg
import com.nordetix.pos.ui.theme.Border as border
import com.nordetix.pos.ui.theme.Danger as danger
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.PrimaryDark as primaryDark
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One formatter shared by SaleRow, MovementsScreen and ExpensesScreen. Locale.US keeps month
 * abbreviations in English whatever the device language, so a timestamp renders as day, short
 * month, then 24-hour time, with no year.
 */
internal val timeFmt = SimpleDateFormat("dd MMM HH:mm", Locale.US)

/**
 * Settings menu whose content depends on the role. Admin rows call onOpen with the route strings
 * "profile", "shopname", "staff", "zimra" and "printer"; SettingsFeatureScreen branches on the
 * same strings for four of them. The password dialog is declared after the Column, so it draws
 * over the scrolled content.
 */
@Composable
fun SettingsScreen(vm: PosAppViewModel, onOpen: (String) -> Unit) {
    // Read during composition and used only to pick between the cashier branch and the admin
    // branch below.
    val admin = vm.session.isAdmin
    val scope = rememberCoroutineScope()
    // Plain remember rather than rememberSaveable, so the expanded About text and an open password
    // dialog are lost when the activity is recreated.
    var showAbout by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    // Needed only to start the external intents behind the WhatsApp and Call buttons.
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(18.dp)) {
        Text("Settings", color = primaryDark, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Text(if (admin) "Shop tools and account settings" else "Your account settings", Modifier.padding(top = 3.dp), color = textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(18.dp))
        // A non-admin sees just this one-row card followed by the logout button. Everything in the
        // else branch, including the About section, is admin-only.
        if (!admin) {
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp)) {
                SettingRow("Change Password", true) { showPassword = true }
            }
        } else {
        // The admin branch runs from here to the extra closing brace just before the logout
        // spacer. It holds both the shop management card and the About card.
        Spacer(Modifier.height(20.dp))
        Text("SHOP MANAGEMENT", Modifier.padding(bottom = 8.dp), color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp)) {
            SettingRow("Edit Profile", true) { onOpen("profile") }
            HorizontalDivider(color = border)
            SettingRow("Change Password", true) { showPassword = true }
            HorizontalDivider(color = border)
            SettingRow("Edit Shop Name", true) { onOpen("shopname") }
            HorizontalDivider(color = border)
            SettingRow("Cashiers", true) { onOpen("staff") }
            HorizontalDivider(color = border)
            SettingRow("ZIMRA", true) { onOpen("zimra") }
            HorizontalDivider(color = border)
            SettingRow("Printer", true) { onOpen("printer") }
        }

        Spacer(Modifier.height(20.dp))
        Text("ABOUT", Modifier.padding(bottom = 8.dp), color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp)) {
            // Tapping the same row expands or collapses the extra text below it. The state is not
            // saved, so the text starts collapsed on every new entry to the screen.
            SettingRow("About", true) { showAbout = !showAbout }
            if (showAbout) {
                Text(
                    "A simple point of sale and shop management app for small businesses. Works offline and syncs with Supabase when available.",
                    Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp),
                    color = textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
                Text("Version 1.0.0", Modifier.padding(start = 4.dp, bottom = 12.dp), color = textSecondary, fontSize = 12.sp)
                Text("14-day free trial · USD 2 per month after trial", Modifier.padding(start = 4.dp, bottom = 6.dp), color = primaryDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("Monthly payment: EcoCash 0700000000", Modifier.padding(start = 4.dp, bottom = 12.dp), color = textSecondary, fontSize = 12.sp)
            }
            HorizontalDivider(color = border)
            Column(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("WhatsApp Support", color = primaryDark, fontWeight = FontWeight.SemiBold)
                Text("Alex Morgan : 0700000000", Modifier.padding(top = 3.dp), color = textSecondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // runCatching swallows the exception thrown when no installed app can handle
                    // the VIEW intent, so the tap does nothing instead of crashing.
                    TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/263700000000"))) } }) { Text("WhatsApp") }
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call, so no call permission is needed.
                    TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0700000000"))) } }) { Text("Call") }
                }
            }
        }
        }

        Spacer(Modifier.height(22.dp))
        // Placed outside the admin if/else, so both roles get the logout button.
        Button(onClick = { vm.logout() }, Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = danger)) { Text("Log out") }
    }
    // The three fields are remembered inside this if block. Closing the dialog drops them from
    // composition, so they start empty each time the dialog opens.
    if (showPassword) {
        var current by remember { mutableStateOf("") }
        var new by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        Dialog({ showPassword = false }) {
            Column(Modifier.background(Color.White, RoundedCornerShape(20.dp)).padding(18.dp), verticalArrangement = Arrangement.Top) {
                Text("Change Password", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = primaryDark)
                // Every keystroke is passed through digitsOnly, so typing "12a4" stores "124".
                // Only numeric values ever reach changePassword.
                FormGroup("Current password") { com.nordetix.pos.ui.components.PinTextField(current, { current = it.digitsOnly() }, "Current") }
                FormGroup("New password") { com.nordetix.pos.ui.components.PinTextField(new, { new = it.digitsOnly() }, "New") }
                FormGroup("Confirm password") { com.nordetix.pos.ui.components.PinTextField(confirm, { confirm = it.digitsOnly() }, "Confirm") }
                // The dialog closes right after the call, whatever changePassword does with a
                // wrong current value or mismatched confirmation. Any error reporting is left to
                // the view model.
                PrimaryButton("Save Password", onClick = { vm.changePassword(current, new, confirm); showPassword = false })
                TextButton({ showPassword = false }) { Text("Cancel") }
            }
        }
    }
}

// Settings screen that edits the shop name, profile, ZIMRA settings or shows
// printer and about text, depending on the route it is opened with.
@Composable
fun SettingsFeatureScreen(model: PosAppViewModel, route: String, onBack: () -> Unit) {
    // Seeded once from the session. remember has no key, so a later change of route or session
    // does not reset what the user has typed.
    val shopName = remember { mutableStateOf(model.session.shopName) }
    val fullName = remember { mutableStateOf(model.session.fullName) }
    val mobile = remember { mutableStateOf("") }
    // Starts with the session's storeId, or an empty string when it is null. If nothing is stored,
    // this default is what gets edited and saved.
    val zimra = remember { mutableStateOf(ZimraSettings(storeId = model.session.storeId ?: "")) }

    // Load stored values for the route being edited.
    LaunchedEffect(route) {
        // Replaces the default only when stored settings exist. A null result from zimraSettings()
        // keeps the storeId-seeded default.
        if (route == "zimra") zimra.value = model.zimraSettings() ?: zimra.value
        if (route == "profile") {
            val userId = model.session.userId
            // Looks up the signed-in user's profile row. A null userId, a missing row or a null
            // mobile all leave the field as an empty string.
            mobile.value = userId?.let { model.c.db.profileDao().getById(it)?.mobile }.orEmpty()
        }
    }

    // Any route outside the four known ones gets the "About" title, matching the else branch that
    // renders about text below.
    val title = when (route) {
        "profile" -> "Edit Profile"
        "shopname" -> "Edit Shop Name"
        "zimra" -> "ZIMRA"
        "printer" -> "Printer"
        else -> "About"
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            TextButton(
                onClick = onBack,
                content = { Text("Back") },
            )
            Text(
                title,
                color = primaryDark,
                fontWeight = FontWeight.Bold,
                fontSize = 21.sp,
            )
        }
        Spacer(Modifier.height(12.dp))

        // The same when over route picks the form. Unknown routes fall through to the about text,
        // just as the title does.
        when (route) {
            "profile" -> {
                FormGroup("Full name") {
                    PosTextField(fullName.value, { fullName.value = it }, "Full name")
                }
                FormGroup("Mobile number") {
                    PosTextField(mobile.value, { mobile.value = it }, "Mobile number")
                }
                // Saves and navigates back at once; the result of updateProfile is not observed
                // here.
                PrimaryButton("Save Profile", onClick = {
                    model.updateProfile(fullName.value, mobile.value)
                    onBack()
                })
            }
            "shopname" -> {
                FormGroup("Shop name") {
                    PosTextField(shopName.value, { shopName.value = it }, "My Shop")
                }
                PrimaryButton("Save Shop Name", onClick = {
                    model.saveShopName(shopName.value)
                    onBack()
                })
            }
            "zimra" -> {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("ENABLE ZIMRA COMPLIANCE", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    // ZimraSettings is immutable from here: each edit assigns a copy with one
                    // field changed. The new unequal value is what makes Compose recompose the
                    // form.
                    Switch(checked = zimra.value.enabled, onCheckedChange = { zimra.value = zimra.value.copy(enabled = it) })
                }
                FormGroup("TIN NUMBER") {
                    // TIN, VAT and BPN numbers keep digits only, so pasted spaces or dashes are
                    // stripped. The placeholders are hints and are never stored.
                    PosTextField(zimra.value.tinNumber, { zimra.value = zimra.value.copy(tinNumber = it.filter(Char::isDigit)) }, "1234567890", keyboardType = KeyboardType.Number)
                }
                FormGroup("VAT NUMBER") {
                    PosTextField(zimra.value.vatNumber, { zimra.value = zimra.value.copy(vatNumber = it.filter(Char::isDigit)) }, "123456789", keyboardType = KeyboardType.Number)
                }
                FormGroup("BPN NUMBER") {
                    PosTextField(zimra.value.bpnNumber, { zimra.value = zimra.value.copy(bpnNumber = it.filter(Char::isDigit)) }, "12345", keyboardType = KeyboardType.Number)
                }
                FormGroup("VAT RATE (%)") {
                    // The field shows vatRate.toString(), so a rate of 15 displays as "15.0". Text
                    // that does not parse, such as an empty field, keeps the previous rate, so
                    // deleting the last character makes the old value reappear. Out-of-range
                    // numbers are stored but block saving.
                    PosTextField(zimra.value.vatRate.toString(), { zimra.value = zimra.value.copy(vatRate = it.toDoubleOrNull() ?: zimra.value.vatRate) }, "15.5", keyboardType = KeyboardType.Decimal)
                }
                // The label itself is the control: each tap flips pricesIncludeVat.
                Text(
                    "Pricing mode: ${if (zimra.value.pricesIncludeVat) "Prices include VAT" else "Prices exclude VAT"}",
                    Modifier
                        .clickable { zimra.value = zimra.value.copy(pricesIncludeVat = !zimra.value.pricesIncludeVat) }
                        .padding(vertical = 12.dp),
                )
                // Each tap switches between "Test" and "Production". Any stored value other than
                // "Test" moves to "Test" on the first tap.
                Text(
                    "FDMS environment: ${zimra.value.fdmsEnvironment}",
                    Modifier
                        .clickable { zimra.value = zimra.value.copy(fdmsEnvironment = if (zimra.value.fdmsEnvironment == "Test") "Production" else "Test") }
                        .padding(vertical = 12.dp),
                )
                Text(
                    "ZIMRA API is not connected. These settings are stored locally.",
                    color = textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                // With compliance off, the settings save unchecked. With it on, all three numbers
                // must be non-blank and the rate must lie in 0 to 100 inclusive. For example,
                // enabled with tin "123" and an empty vat gives false, and a rate of 120 also
                // gives false.
                val canSaveZimra = !zimra.value.enabled || (
                    zimra.value.tinNumber.isNotBlank() &&
                        zimra.value.vatNumber.isNotBlank() &&
                        zimra.value.bpnNumber.isNotBlank() &&
                        zimra.value.vatRate in 0.0..100.0
                    )
                // The button is disabled rather than showing an error, so an invalid enabled form
                // simply cannot be saved.
                PrimaryButton("Save ZIMRA Settings", enabled = canSaveZimra, onClick = {
                    model.saveZimraSettings(zimra.value)
                    onBack()
                })
            }
            "printer" -> {
                Text(
                    "Bluetooth 58mm printer setup is not available yet. Ask your administrator to configure a printer when this feature is enabled.",
                    Modifier.padding(16.dp),
                    color = textSecondary,
                )
            }
            else -> {
                Text(
                    "Brightline POS \u00b7 version 1.0.0\n\nOffline-first point of sale for small shops.",
                    Modifier.padding(16.dp),
                    color = textSecondary,
                )
            }
        }
    }
}

/**
 * The 2dp padding applied before clickable lies outside the touch area, while the 15dp padding
 * after it is inside, so the whole tall row reacts to taps. A disabled row turns grey and ignores
 * taps; every caller in this file passes true.
 */
@Composable
private fun SettingRow(title: String, enabled: Boolean = true, onClick: () -> Unit) {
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

/**
 * Month-to-date totals. Cashiers see only their own sales, but expenses are filtered by date
 * alone, so every user sees the whole month of expenses.
 */
@Composable
fun ReportsScreen(vm: PosAppViewModel) {
    // The Unit key runs the refresh once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshHome() }
    val sales by vm.sales.collectAsState()
    val expenses by vm.expenses.collectAsState()
    val monthStart = startOfMonth()
    // startOfMonth() is re-evaluated on every composition, so the cutoff moves when a new month
    // begins while the screen is open.
    val monthSales = sales.filter { it.createdAt >= monthStart && (vm.session.isAdmin || it.cashierId == vm.session.userId) }
    // Every payment method other than the exact string "credit" counts as cash, including any
    // method string not handled elsewhere.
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
        // Credit sales are left out of the net. For example, cash 500 and expenses 120 show 380,
        // whatever the credit total is.
        ReportCard("Net (cash \u2212 expenses)", Money.format(cash - expMonth))
        ReportCard("Transactions", monthSales.size.toString())
    }
}

@Composable
fun ItemsSoldScreen(vm: PosAppViewModel) {
    // Today's quantities and totals per product name, plus an all-time revenue header, for the
    // sales this user is allowed to see.
    LaunchedEffect(Unit) { vm.refreshHome() }
    val sales by vm.sales.collectAsState()
    val saleItems by vm.saleItems.collectAsState()

    // Cashiers only see their own sales; admins see all of them.
    val visibleSales = sales
        .filter { vm.session.isAdmin || it.cashierId == vm.session.userId }
    val today = startOfToday()
    val todaysSales = visibleSales.filter { it.createdAt >= today }
    // A set lets the sale-item filter below check membership in constant time instead of scanning
    // today's sales for each item.
    val todaysSaleIds = todaysSales.map { it.id }.toSet()
    val todaysItems = saleItems
        .filter { it.saleId in todaysSaleIds }

    // Grouping is by productName, so items from different products that share a name are merged
    // into one row.
    val grouped = todaysItems.groupBy { it.productName }
    val rows = grouped.map { (_, items) ->
        val name = items.first().productName
        // Quantities are summed as Double so fractional quantities add up without truncation.
        val qty = items.sumOf { item -> item.quantity.toDouble() }
        // Line totals always include VAT.
        val total = items.sumOf { item -> if (item.vatInclusive) item.subtotal else item.subtotal + item.vatAmount }
        Triple(name, qty, total)
    }.sortedByDescending { it.second }

    // Sums all visible sales, not just today's, so the header and the list below cover different
    // periods.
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
                // The product name works as a key because groupBy already made the names unique,
                // and LazyColumn needs unique keys.
                items(rows, key = { it.first }) { row ->
                    SoldProductRow(row)
                }
            }
        }
    }
}

@Composable
private fun ReportCard(title: String, value: String) {
    // The bottom padding comes before background, so the 10dp gap below each card stays outside
    // the white area.
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
        .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
        Text(title, color = textSecondary, fontSize = 12.sp)
        Text(value, color = primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SalesListScreen(vm: PosAppViewModel, onlyMine: Boolean = false, creditOnly: Boolean = false, onSelect: (String) -> Unit = {}) {
    LaunchedEffect(Unit) { vm.refreshHome() }
    val sales by vm.sales.collectAsState()
    // Passed as the State object itself rather than its value, so the sale items are read inside
    // each list item.
    val saleItems = vm.saleItems.collectAsState()
    // Admins see every sale unless only their own are asked for; others only see their own.
    val visible = sales.filter { ((!onlyMine && vm.session.isAdmin) || it.cashierId == vm.session.userId) && (!creditOnly || it.paymentMethod == "credit") }
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        val title = if (creditOnly) "Credit Sales" else if (onlyMine) "My Sales" else "All Sales"
        Text(title, color = primaryDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Sales grouped by day, newest first, each group under a date header.
        val grouped = visible.sortedByDescending { it.createdAt }.groupBy { dayKey(it.createdAt) }
        LazyColumn {
            grouped.forEach { (day, daySales) ->
                item(key = "date-$day") { SalesDayHeader(day)(this) }
                // Items are addressed by index within the day's list, keyed by sale id.
                // SalesListItemContent likewise returns a function called with the scope and the
                // index.
                items(daySales.size, key = { daySales[it].id }) { index -> SalesListItemContent(daySales, onSelect, saleItems)(this, index) }
            }
        }
    }
}

/**
 * Uses local time and zero-padded fields, so string order equals date order and all sales on the
 * same local day share one key. A new formatter is built on each call.
 */
private fun dayKey(ms: Long): String =
    java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(ms))

// Maps a "yyyy-MM-dd" key to TODAY, YESTERDAY or a full date; returns the key itself if it can't be parsed.
internal fun dayLabel(day: String): String {
    val today = dayKey(System.currentTimeMillis())
    // Yesterday is computed as now minus 86,400,000 ms, exactly 24 hours, then formatted the same
    // way as the keys it is compared against.
    val yesterday = dayKey(System.currentTimeMillis() - 86_400_000L)
    return when (day) {
        today -> "TODAY"
        yesterday -> "YESTERDAY"
        else -> try {
            val f = java.text.SimpleDateFormat("EEEE, dd MMM yyyy", java.util.Locale.getDefault())
            f.format(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).parse(day)!!)
        } catch (e: Throwable) { day }
    }
}

/**
 * One sale card: time and uppercased payment method on top, so "credit" shows as "CREDIT", then
 * the total, the cashier, and one quantity-times-name line per item. The caller supplies list and
 * decides which items belong to this sale.
 */
@Composable
internal fun SaleRow(sale: Sale, list: List<SaleItem>, onClick: () -> Unit) {
    // The vertical padding before background leaves a gap between cards, and the padding after
    // clickable keeps the inner space tappable.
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
    LaunchedEffect(Unit) {
        vm.refreshHome()
    }
    // Both flows are kept as State and read inside the lazy items, so a product list update
    // renames rows without re-reading movements.
    val movements = vm.movements.collectAsState()
    val products = vm.products.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Stock history",
            color = primaryDark,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        LazyColumn {
            val list = movements.value
            items(list, key = { it.id }) { movement ->
                // Resolve the product name for this movement from the current product list
                val product = products.value.firstOrNull { it.id == movement.productId }
                Text(
                    text = (product?.name ?: "") + "  " + Money.qty(movement.changeQty),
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

/**
 * Stateless list of name and meta pairs, with the name on the left and the meta on the right.
 * Items have no key, so Compose tracks them by position.
 */
@Composable
fun SimpleListScreen(
    title: String,
    rows: List<Pair<String, String>>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
    ) {
        Text(title, color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        LazyColumn {
            items(rows.size) { i ->
                val (name, meta) = rows[i]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(name, fontWeight = FontWeight.SemiBold)
                    Text(meta)
                }
            }
        }
    }
}

@Composable
fun ExpensesScreen(vm: PosAppViewModel) {
    LaunchedEffect(Unit) { vm.refreshHome() }
    // Every expense in the flow is listed, with no role or date filter.
    val expenses = vm.expenses.collectAsState()
    var adding by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Expenses", color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // FeatherText draws a named icon. Here it is the only content of the button that opens
            // the new-expense dialog.
            TextButton(onClick = { adding = true }) { FeatherText("plus-circle") }
        }
        LazyColumn {
            val list = expenses.value
            items(list, key = { it.id }) { e ->
                Row(
                    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(e.category, fontWeight = FontWeight.SemiBold)
                    Column {
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma on some devices, and the Money formatting used elsewhere is not
                        // applied here.
                        Text("%.2f".format(e.amount), color = primaryDark, fontWeight = FontWeight.Bold)
                        // Color.Unspecified lets the text fall back to the surrounding content
                        // colour instead of a fixed one.
                        Text(timeFmt.format(Date(e.createdAt)), fontSize = 12.sp, color = Color.Unspecified)
                    }
                }
            }
        }
    }
    // The form state is remembered inside this if block, so each opening starts again from
    // category "General" with an empty amount and note.
    if (adding) {
        var category by remember { mutableStateOf("General") }
        var amount by remember { mutableStateOf("") }
        var note by remember { mutableStateOf("") }
        Dialog(onDismissRequest = { adding = false }) {
            Column(Modifier.background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
                Text("New expense", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                FormGroup("Category") { PosInputField(category, { category = it }, placeholder = "Category", leadingIcon = { FeatherText("tag") }) }
                FormGroup("Amount") {
                    PosInputField(
                        amount,
                        { amount = it },
                        placeholder = "0.00",
                        leadingIcon = { FeatherText("dollar-sign") },
                        keyboardType = KeyboardType.Decimal,
                    )
                }
                FormGroup("Note") {
                    PosInputField(
                        note,
                        { note = it },
                        placeholder = "Note",
                        leadingIcon = { FeatherText("edit-3") },
                        singleLine = false,
                    )
                }
                PrimaryButton("Save") {
                    // An amount that does not parse is dropped, but the dialog still closes.
                    amount.toDoubleOrNull()?.let { vm.addExpense(category, it, note) }
                    adding = false
                }
                TextButton(onClick = { adding = false }) { Text("Cancel", color = Color.Unspecified) }
            }
        }
    }
}

// Small helpers that read and write the state holders used by the settings, reports,
// sales, movements, expenses and staff screens.

internal fun readStaffAdding(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value goes straight into the snapshot state, so every composable that reads this state
 * recomposes.
 */
internal fun writeStaffAdding(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readStaffName(state: MutableState<String>): String = state.value

internal fun readStaffEmail(state: MutableState<String>): String = state.value

internal fun readStaffMobile(state: MutableState<String>): String = state.value

internal fun readStaffPassword(state: MutableState<String>): String = state.value

/**
 * Returns the current value; read during composition, it subscribes the caller to later changes.
 */
internal fun readStaffAdmin(state: MutableState<Boolean>): Boolean = state.value

internal fun writeStaffAdmin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setSettingsField1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setSettingsField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setSettingsField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFeatureField1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setFeatureField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setFeatureField3(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The holder type allows null, but this setter only ever stores a non-null settings object.
 */
private fun setFeatureSettings(state: MutableState<ZimraSettings?>, settings: ZimraSettings) {
    state.value = settings
}

/**
 * Each reader returns the State's current snapshot value. The list is not copied, so callers see
 * whatever list the flow last emitted.
 */
private fun readReportSales(state: State<List<Sale>>): List<Sale> = state.value

private fun readReportExpenses(state: State<List<Expense>>): List<Expense> = state.value

private fun readItemsSoldSales(state: State<List<Sale>>): List<Sale> = state.value

private fun readItemsSoldSaleItems(state: State<List<SaleItem>>): List<SaleItem> = state.value

private fun readSalesListSales(state: State<List<Sale>>): List<Sale> = state.value

internal fun readSalesListSaleItems(state: State<List<SaleItem>>): List<SaleItem> = state.value

private fun readMovements(state: State<List<StockMovement>>): List<StockMovement> = state.value

internal fun readMovementProducts(state: State<List<Product>>): List<Product> = state.value

private fun readExpenses(state: State<List<Expense>>): List<Expense> = state.value

internal fun setExpensesField1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setExpensesField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setExpensesField3(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Returns the current profile list held by the given State, without filtering.
 */
internal fun readStaffProfiles(state: State<List<Profile>>): List<Profile> = state.value

/**
 * The staff setters, like the expense and settings setters above, only assign the given string to
 * the state.
 */
internal fun setStaffField1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStaffField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStaffField3(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStaffField4(state: MutableState<String>, s: String) {
    state.value = s
}

/** Keeps only the digits of a typed value. */
internal fun String.digitsOnly(): String = filter(Char::isDigit)

/** One product sold today: name, quantity and total. */
@Composable
private fun SoldProductRow(row: Triple<String, Double, Double>) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(row.first, fontWeight = FontWeight.SemiBold)
        // Quantity and total are joined by a middle dot, each formatted by Money, for example a
        // product with quantity 3 and total 12.5.
        Text("${Money.qty(row.second)} · ${Money.format(row.third)}", color = primary, fontWeight = FontWeight.Bold)
    }
}
