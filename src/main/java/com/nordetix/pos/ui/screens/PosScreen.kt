/*
 * Point-of-sale screen: a search field filters the view model's product list, picking a result
 * opens a quantity panel that adds to the cart, the cart is listed with per-line − and + buttons,
 * and a bottom panel shows the total and VAT and opens the pay dialog. Every value is read from
 * PosAppViewModel flows, and changes go back by setting its search, pendingProduct and payOpen
 * values directly or by calling addToCart, changeQty and clearCart. The selected client, selecting
 * flag, fiscal settings, payment method and cash received are kept as state holders and passed as
 * holders to PosScreenBody, so the pay dialog shares them with this screen. The client picker
 * dialog, while open, hides the pay dialog.
 */
package com.nordetix.pos.ui.screens

import com.nordetix.pos.ui.CartLine
import com.nordetix.pos.data.local.entity.CreditClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.nordetix.pos.data.local.entity.StockType
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.AccentButton
import com.nordetix.pos.ui.components.PosTextField
import com.nordetix.pos.ui.theme.Border as border
import com.nordetix.pos.ui.theme.Danger as danger
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

// =====================================================================
//  POINT OF SALE  — search → cart → pay
// =====================================================================
@Composable fun PosScreen(vm: PosAppViewModel, onSelect: (String) -> Unit = {}) {
    // Kept as a State object, not only delegated, because PosScreenBody takes the holder itself.
    val clientsState = vm.clients.collectAsState()
    val clients by clientsState
    // rememberSaveable keeps the chosen client id across activity recreation, while the plain
    // remember values below reset; null means no client is chosen.
    val selectedClientIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedClientId by selectedClientIdState
    // Whether the client picker dialog is showing; the holder goes to PosScreenBody as well.
    val selectingClientState = remember { mutableStateOf(false) }
    var selectingClient by selectingClientState
    // Picker query text; picking a client does not clear it, so reopening the picker shows the
    // last query.
    var clientSearch by remember { mutableStateOf("") }

    val products by vm.products.collectAsState()
    val cart by vm.cart.collectAsState()
    val search by vm.search.collectAsState()
    val pendingProduct by vm.pendingProduct.collectAsState()
    val payOpen by vm.payOpen.collectAsState()
    val fiscalState = vm.fiscalSettings.collectAsState()
    val fiscalSettings by fiscalState
    val taxRates by vm.taxRates.collectAsState()
    val fiscalSettingsLoaded by vm.fiscalSettingsLoaded.collectAsState()
    // Both figures are recomputed on every recomposition from the current cart, fiscal settings
    // and tax rates, and the same values feed the total label, the PAY button and the pay dialog.
    val amountDue = vm.amountDue(cart, fiscalSettings, taxRates)
    val vatForCart = vm.vatForCart(cart, fiscalSettings, taxRates)
    // Quantity is held as text and is re-prefilled each time a product is picked from the results.
    var qty by remember { mutableStateOf("1") }
    // Payment method starts as "cash" for each new composition of this screen.
    val paymentMethodState = remember { mutableStateOf("cash") }
    var paymentMethod by paymentMethodState
    val cashReceived = remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // 1. Search Bar Input Field
            Row(
                Modifier.fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .border(1.5.dp, border, RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.Search, null, tint = textSecondary)
                Spacer(Modifier.width(8.dp))
                // Typing writes straight into vm.search; the decoration box draws the hint only
                // while the text is empty, then draws the field itself over it.
                androidx.compose.foundation.text.BasicTextField(
                    value = search, onValueChange = { vm.search.value = it },
                    modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                    singleLine = true,
                    decorationBox = { inner ->
                        if (search.isEmpty()) Text("Search product to add...", color = Color(0xFFBDBDBD))
                        inner()
                    })
            }

            // 2. Search Result Dropdown Listing content
            val results = if (search.isBlank()) emptyList() else products.filter {
                // Case-insensitive match on name, or on sku or brand when present; the == true
                // turns a null field into no match, and only the first 20 matches are listed.
                it.name.contains(search, true) ||
                    (it.sku?.contains(search, true) == true) ||
                    (it.brand?.contains(search, true) == true)
            }.take(20)

            // A blank search shows no dropdown at all, so the empty-results message appears only
            // for non-blank text.
            if (search.isNotBlank()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 10.dp, bottomEnd = 10.dp))
                        .border(1.dp, border, RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                ) {
                    if (results.isEmpty()) Text("No products found", color = textSecondary, modifier = Modifier.padding(16.dp))
                    else results.forEach { p ->
                        val line = cart.firstOrNull { it.product.id == p.id }
                        // Stock already placed in the cart is subtracted so the list shows what is
                        // still free: stock 10 with 3 in the cart shows "Stock: 7 · 3 in cart".
                        val reserved = line?.quantity ?: 0.0
                        val available = p.quantity - reserved
                        // A row is tappable only with free stock left and a positive price;
                        // unpriced products show "--" and cannot be picked.
                        val canAdd = available > 0 && p.price > 0
                        Row(Modifier.fillMaxWidth().clickable(enabled = canAdd) {
                            // Picking opens the quantity panel and prefills 0.5 for weight-stocked
                            // products and 1 for all others.
                            vm.pendingProduct.value = p; qty = if (p.stockType == StockType.WEIGHT) "0.5" else "1"
                        }.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f)) {
                                Text(p.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                                // Stock turns the danger colour at or below the low-stock
                                // threshold, so with threshold 5, 5 free units already show red.
                                Text("Stock: ${Money.qty(available)}" + if (reserved > 0) " · ${Money.qty(reserved)} in cart" else "", color = if (available <= p.lowStockThreshold) danger else textSecondary, fontSize = 12.sp)
                            }
                            Text(if (p.price > 0) Money.format(p.price) else "--", color = primary, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Quantity entry for the product picked from the results
            pendingProduct?.let { p ->
                val inCart = cart.firstOrNull { it.product.id == p.id }?.quantity ?: 0.0
                // Recomputed from the current cart, so the available figure drops after each Add
                // of this product.
                val available = p.quantity - inCart
                Column(
                    Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth()
                        .background(Color(0xFFE8F5E9), RoundedCornerShape(16.dp))
                        .border(1.5.dp, primary, RoundedCornerShape(16.dp))
                        .padding(12.dp)
                ) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(p.name, fontWeight = FontWeight.Bold)
                        Text("${Money.qty(available)} available", color = textSecondary, fontSize = 12.sp)
                    }
                    Text("${Money.format(p.price)} each", fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Qty:", fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.width(80.dp)) {
                            // The field accepts any text; it is only parsed when Add is pressed.
                            PosTextField(qty, { qty = it }, "1", KeyboardType.Decimal)
                        }
                        Spacer(Modifier.width(8.dp))
                        // Add hands the parsed amount to addToCart; text that is not a number,
                        // such as "" or "abc", does nothing.
                        TextButton(onClick = {
                            qty.toDoubleOrNull()?.let { vm.addToCart(p, it) }
                        }) { Text("Add") }
                        // Clearing pendingProduct removes the quantity panel.
                        TextButton(onClick = { vm.pendingProduct.value = null }) { Text("Cancel") }
                    }
                }
            }
        }

        // 3. Central Content Area / Cart List Core
        if (cart.isEmpty()) {
            // weight(1f) takes the remaining height, keeping the checkout panel pinned to the
            // bottom whether or not the cart has lines.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.ShoppingCart, null, Modifier.size(48.dp), tint = Color(0xFFCCCCCC))
                    Text("Cart is empty", color = textSecondary, fontWeight = FontWeight.SemiBold)
                    Text("Search for a product above to start a sale", color = textSecondary, fontSize = 13.sp)
                }
            }
        } else {
            LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Lazy list keys must be unique, so this relies on the cart holding at most one
                // line per product id, as the firstOrNull lookups above also assume.
                itemsIndexed(cart, key = { _, c -> c.product.id }) { _, line -> CartLineRow(line, vm) }
            }
        }

        // 4. Bottom Payment Checkout Panel
        Column(Modifier.fillMaxWidth().background(Color.White).padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Counts cart lines, not units: three of one product still reads "1 item".
                Text("${cart.size} item${if (cart.size == 1) "" else "s"}", color = textSecondary)
                Text(Money.format(amountDue), color = primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // The VAT line appears only when fiscal settings are enabled, labelled by whether
            // prices already include VAT or have it added.
            if (fiscalSettings?.enabled == true) {
                Text("${if (fiscalSettings?.pricesIncludeVat == true) "VAT included" else "VAT added"}: ${Money.format(vatForCart)}", color = textSecondary, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
            }

            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clear is offered only when there is something to clear; without it the PAY
                // button still keeps its weight.
                if (cart.isNotEmpty()) {
                    OutlinedButton(onClick = { vm.clearCart() }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(16.dp)) { Text("Clear") }
                }
                Box(Modifier.weight(2f)) {
                    // Until fiscal settings have loaded the button reads "Preparing…" and stays
                    // disabled, as it does for an empty cart; otherwise it opens the pay dialog.
                    AccentButton(text = if (fiscalSettingsLoaded) "PAY ${Money.format(amountDue)}" else "Preparing…", enabled = cart.isNotEmpty() && fiscalSettingsLoaded, onClick = { vm.payOpen.value = true })
                }
            }
        }
    }

    // Client Picker Dialog Pop-up
    if (selectingClient) {
        // Dismissing or pressing Close only hides the picker; picking a client stores its id and
        // closes it.
        AlertDialog(
            onDismissRequest = { selectingClient = false },
            confirmButton = {
                TextButton(onClick = { selectingClient = false }) { Text("Close") }
            },
            title = { Text("Select client") },
            text = {
                ClientPickerContent(
                    clients = clients,
                    query = clientSearch,
                    onQueryChange = { clientSearch = it },
                    onPick = {
                        selectedClientId = it
                        selectingClient = false
                    }
                )
            }
        )
    }

    // Pay dialog; hidden while a client is being picked
    if (payOpen && !selectingClient) {
        // Dismissing sets payOpen false in the view model; PosScreenBody returns a composable
        // function, which the trailing () runs inside the dialog.
        Dialog(onDismissRequest = { vm.payOpen.value = false }) {
            PosScreenBody(amountDue, vatForCart, vm, selectedClientIdState, onSelect, clientsState, selectingClientState, fiscalState, paymentMethodState, cashReceived)()
        }
    }
}

/**
 * Circular 36 dp tap target used for the cart line − and + buttons.
 */
@Composable private fun QtyBtn(label: String, onClick: () -> Unit) {
    Box(Modifier.size(36.dp).background(Color(0xFFE8F5E9), CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) { Text(label, color = primary, fontWeight = FontWeight.Bold) }
}

/** One cart line: name, price and total, with − and + to change the quantity by one. */
@Composable private fun CartLineRow(line: CartLine, vm: PosAppViewModel) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).background(Color.White, RoundedCornerShape(14.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(line.product.name, fontWeight = FontWeight.SemiBold)
            // Shows unit price, quantity and the line's own lineTotal, e.g. 2.50 × 3 = 7.50.
            Text("${Money.format(line.product.price)} × ${Money.qty(line.quantity)} = ${Money.format(line.lineTotal)}", color = textSecondary, fontSize = 12.sp)
        }
        // Steps of −1 and +1 go to changeQty by product id; what happens when a quantity reaches
        // zero is decided there.
        QtyBtn("−") { vm.changeQty(line.product.id, -1.0) }
        Text(Money.qty(line.quantity), Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Bold)
        QtyBtn("+") { vm.changeQty(line.product.id, 1.0) }
    }
}

/** The store's clients matching the query by name or phone; tapping one picks it. */
@Composable private fun ClientPickerContent(clients: List<CreditClient>, query: String, onQueryChange: (String) -> Unit, onPick: (String) -> Unit) {
    Column {
        PosTextField(query, onQueryChange, "Search clients...")
        // Matches the trimmed query case-insensitively against "first last phone" joined by
        // spaces, so "lopez 07" finds Ana Lopez with phone 0712 and an empty query lists every
        // client.
        val matches = clients.filter { "${it.firstName} ${it.lastName} ${it.phone}".contains(query.trim(), true) }
        if (matches.isEmpty()) Text("No clients found", color = textSecondary, modifier = Modifier.padding(8.dp))
        // The displayed name is trimmed, which drops the trailing space when the last name is
        // empty; tapping passes the client id to onPick.
        matches.forEach { client ->
            Text("${client.firstName} ${client.lastName}".trim(), Modifier.fillMaxWidth().clickable { onPick(client.id) }.padding(12.dp), fontWeight = FontWeight.SemiBold)
        }
    }
}
