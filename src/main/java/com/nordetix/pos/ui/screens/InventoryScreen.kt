/*
 * Renders the inventory area of the point-of-sale app as an in-screen navigator. A string page key
 * switches between a tile hub and three list pages: products, purchase history and stock warnings.
 * A stock-value footer stays below every page. InventoryScreen owns all UI state in remembered
 * MutableState holders and passes some holders themselves to tiles and rows so they can write that
 * state directly. The two dialogs keep their own form text, check it, and return parsed numbers
 * through callbacks. The screen then calls the view model and clears the dialog state.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.FormGroup
import com.nordetix.pos.ui.components.PosTextField
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.startOfToday
import com.nordetix.pos.ui.theme.Bg as bg
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.PrimaryDark as primaryDark
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

/**
 * Reads products, purchases and staff from the view model. Holds search, page and dialog state,
 * and decides from that state which page and which dialogs to show.
 */
@Composable
fun InventoryScreen(vm: PosAppViewModel) {
    // Kept as a State object, not only a delegated value, so it can be handed to the grid tiles;
    // staffState is kept the same way for the purchase rows.
    val productsState = vm.products.collectAsState()
    val products by productsState
    val purchases by vm.purchases.collectAsState()
    val staffState = vm.staff.collectAsState()
    // One search string serves both the products and history pages, so text typed on one page
    // still filters the other.
    var search by remember { mutableStateOf("") }
    // Each holder is also exposed as a delegated var. Child composables write the holder and the
    // screen reads the var. A null editing with showEditor true means the editor creates a new
    // product.
    val editingState = remember { mutableStateOf<Product?>(null) }
    var editing by editingState
    val showEditorState = remember { mutableStateOf(false) }
    var showEditor by showEditorState
    val restockingState = remember { mutableStateOf<Product?>(null) }
    var restocking by restockingState
    // Page values are "hub", "products" and "history"; any other value falls through to the
    // stock-warning branch below.
    val pageState = remember { mutableStateOf("hub") }
    var page by pageState
    var askStarter by remember { mutableStateOf(false) }
    var historyRange by remember { mutableStateOf("All") }
    // Keyed on page, so the effect reruns on every page change, but it reloads purchases only when
    // the history page is entered.
    LaunchedEffect(page) { if (page == "history") vm.refreshPurchases() }

    // A blank search keeps every product. A null sku makes the safe call yield null, which is not
    // equal to true, so such products match by name only. For example, "mil" matches "Milk"
    // regardless of case.
    val filtered = products.filter {
        search.isBlank() || it.name.contains(search, ignoreCase = true) || it.sku?.contains(search, ignoreCase = true) == true
    }
    Column(Modifier.fillMaxSize().background(bg)) {
        when (page) {
            "hub" -> {
                Text("Stock", Modifier.padding(horizontal = 16.dp, vertical = 16.dp), color = primaryDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The starter offer appears only while the catalog is empty, and it only raises
                // the confirmation dialog at the bottom of the screen.
                if (products.isEmpty()) { TextButton(onClick = { askStarter = true }, modifier = Modifier.padding(horizontal = 12.dp)) { Text("Load starter catalog") } }
                LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val tiles = listOf(Triple("Products", "Search, edit and restock", Icons.Outlined.Inventory2), Triple("Add Product", "Create a new item", Icons.Outlined.AddBox),
                        Triple("Purchase History", "Recent restocks", Icons.Outlined.History), Triple("Stock Level Warning", "Low and out of stock", Icons.Outlined.WarningAmber))
                    // Tiles are keyed by title, so titles must stay unique; each tile receives the
                    // page, editor and product holders to act on.
                    items(tiles.size, key = { tiles[it].first }) { i -> InventoryGridItemContent(tiles, i, pageState, editingState, showEditorState, productsState) }
                }
            }
            else -> {
                // The header title follows the page. The Add button exists only on the products
                // page and clears editing before opening the editor, so the editor opens in create
                // mode.
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) { TextButton(onClick = { page = "hub" }, content = backLabel) ; Text(if (page == "products") "Products" else if (page == "history") "Purchase History" else "Stock Level Warning", color = primaryDark, fontSize = 18.sp, fontWeight = FontWeight.Bold); if (page == "products") { Spacer(Modifier.weight(1f)); TextButton(onClick = { editing = null; showEditor = true }, content = addProductLabel) } }
                // History cutoff: "All" uses 0 and keeps everything, "Today" uses startOfToday(),
                // and "7 days" reaches back 604,800,000 ms from now. Warnings list products whose
                // quantity is at or below their threshold. Products at zero or less come first,
                // then the rest are ordered by quantity divided by threshold, with a threshold of
                // zero or less replaced by 1.0. For example, 2 of 10 (0.2) sorts before 3 of 5
                // (0.6).
                when (page) {
                    "products" -> Column(Modifier.weight(1f)) { PosTextField(search, { search = it }, "Search products", modifier = Modifier.padding(horizontal = 12.dp)); Text("${filtered.size} products", Modifier.padding(horizontal = 14.dp, vertical = 6.dp), color = textSecondary, fontSize = 12.sp); LazyColumn(Modifier.weight(1f).padding(horizontal = 10.dp)) { items(filtered, key = { it.id }) { p -> ProductRow(p, editingState, showEditorState, restockingState) } } }
                    "history" -> { val since = when(historyRange) { "Today" -> startOfToday(); "7 days" -> System.currentTimeMillis() - 7L*24*60*60*1000; else -> 0L }; val history = purchases.filter { it.createdAt >= since && (search.isBlank() || it.productName.contains(search, ignoreCase = true) || it.supplier.contains(search, ignoreCase = true)) }; Column(Modifier.weight(1f)) { PosTextField(search, { search = it }, "Search product or supplier", modifier = Modifier.padding(horizontal = 12.dp)); Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("All", "Today", "7 days").forEach { option -> FilterChip(selected = historyRange == option, onClick = { historyRange = option }, label = { Text(option) }) } }; LazyColumn(Modifier.weight(1f).padding(horizontal = 10.dp)) { items(history.size, key = { history[it].id }) { i -> PurchaseItemContent(history, staffState)(this, i) } } } }
                    else -> { val low = products.filter { it.quantity <= it.lowStockThreshold }.sortedWith(compareBy<Product>{ if (it.quantity <= 0) 0 else 1 }.thenBy{ it.quantity / (it.lowStockThreshold.takeIf{ value -> value > 0 } ?: 1.0) }); LazyColumn(Modifier.weight(1f).padding(horizontal = 10.dp)) { items(low.size, key = { low[it].id }) { i -> InventoryItemContent(low, restockingState)(this, i) } } }
                }
            }
        }
        // Sits outside the page switch, so it shows on every page and totals the whole catalog,
        // not the filtered list.
        StockValueBar(products)
    }
    // The current editing value, null for a new product, goes to saveProduct. Both save and
    // dismiss reset showEditor and editing, so the next open starts clean.
    if (showEditor) ProductEditor(editing, { showEditor = false; editing = null }) { n, s, b, c, p, cost, q, t, w -> vm.saveProduct(editing, n, s, b, c, p, cost, q, t, w); showEditor = false; editing = null }
    // The restock dialog is shown exactly while restocking is non-null; setting it back to null
    // after save or dismiss closes it.
    restocking?.let { RestockEditor(it, { restocking = null }) { q, cost, supplier, note -> vm.restock(it, q, cost, supplier, note); restocking = null } }
    // Confirm closes the dialog before asking the view model to load the catalog.
    if (askStarter) AlertDialog(onDismissRequest = { askStarter = false }, confirmButton = { TextButton(onClick = { askStarter = false; vm.loadStarterCatalog() }, content = loadStarterLabel) }, dismissButton = { TextButton(onClick = { askStarter = false }, content = cancelLabel) }, title = { Text("Starter catalog") }, text = { Text("Add 15 common shop products with 20 units each? You can edit them later.") })
}

/**
 * Sums quantity times cost and quantity times price over the given list. For example, 3 units at
 * cost 1.5 add 4.5. An empty list shows zero for both totals and "0 products".
 */
@Composable
private fun StockValueBar(list: List<Product>) {
    val atCost = list.sumOf { it.quantity * it.costPrice }; val atPrice = list.sumOf { it.quantity * it.price }
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text("STOCK VALUE AT COST", color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { Text(Money.format(atCost), color = primaryDark, fontSize = 21.sp, fontWeight = FontWeight.Bold); Column(horizontalAlignment = Alignment.End) { Text("Retail ${Money.format(atPrice)}", color = textSecondary, fontSize = 11.sp); Text("${list.size} products", color = textSecondary, fontSize = 11.sp) } }
    }
}

/**
 * The form fields are remembered per product.id, so opening the dialog for another product resets
 * them. Cost is prefilled with the product's current cost price.
 */
@Composable
private fun RestockEditor(product: Product, onDismiss: () -> Unit, onSave: (Double, Double, String, String) -> Unit) {
    var quantity by remember(product.id) { mutableStateOf("") }; var cost by remember(product.id) { mutableStateOf(product.costPrice.toString()) }
    var supplier by remember(product.id) { mutableStateOf("") }; var note by remember(product.id) { mutableStateOf("") }
    // Parsed again on each recomposition; non-numeric text parses to null.
    val parsedQty = quantity.toDoubleOrNull(); val parsedCost = cost.toDoubleOrNull()
    // The total preview counts unparsable fields as 0. Save is enabled only when the quantity is
    // above 0 and the cost parses to 0 or more, so an empty cost field keeps it disabled. The
    // non-null assertions depend on that gate. The unit label reads "kg" only when the stock type
    // is named "WEIGHT".
    Dialog(onDismissRequest = onDismiss) { Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(18.dp)) { Text("Restock ${product.name}", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = primaryDark); FormGroup("Quantity to add") { PosTextField(quantity, { quantity = it }) }; FormGroup("Cost price per ${if (product.stockType.name == "WEIGHT") "kg" else "unit"} (optional)") { PosTextField(cost, { cost = it }) }; FormGroup("Supplier (optional)") { PosTextField(supplier, { supplier = it }) }; FormGroup("Note (optional)") { PosTextField(note, { note = it }) }; Text("Total cost: ${Money.format((parsedQty ?: 0.0) * (parsedCost ?: 0.0))}", modifier = Modifier.padding(vertical = 8.dp), color = primary, fontWeight = FontWeight.SemiBold); PrimaryButton("Save Restock", (parsedQty ?: 0.0) > 0 && (parsedCost ?: -1.0) >= 0) { onSave(parsedQty!!, parsedCost!!, supplier, note) }; TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = cancelLabel) } }
}

/**
 * Fields start from the existing product or from defaults: category "General", quantity "0",
 * threshold "5". The remember calls have no key, so the fields are seeded only when the dialog
 * enters composition; the screen removes the dialog on every close.
 */
@Composable
private fun ProductEditor(existing: Product?, onDismiss: () -> Unit, onSave: (String, String, String, String, Double, Double, Double, Double, Boolean) -> Unit) {
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }; var sku by remember { mutableStateOf(existing?.sku.orEmpty()) }; var brand by remember { mutableStateOf(existing?.brand.orEmpty()) }
    var category by remember { mutableStateOf(existing?.category ?: "General") }; var price by remember { mutableStateOf(existing?.price?.toString().orEmpty()) }; var cost by remember { mutableStateOf(existing?.costPrice?.toString().orEmpty()) }
    var qty by remember { mutableStateOf(existing?.quantity?.toString() ?: "0") }; var threshold by remember { mutableStateOf(existing?.lowStockThreshold?.toString() ?: "5") }; var weight by remember { mutableStateOf(existing?.stockType?.name == "WEIGHT") }
    // Valid needs a non-blank name, a price above 0, and cost, quantity and threshold that parse
    // to 0 or more. For example, a price of "0" or an empty quantity keeps Save disabled.
    val valid = name.isNotBlank() && (price.toDoubleOrNull() ?: 0.0) > 0 && (cost.toDoubleOrNull() ?: -1.0) >= 0 && (qty.toDoubleOrNull() ?: -1.0) >= 0 && (threshold.toDoubleOrNull() ?: -1.0) >= 0
    // The Brand field appears only when editing, so a new product submits whatever brand was
    // seeded, an empty string. The zero fallbacks in the save call are behind the valid gate. The
    // weight chip toggles the sold-by-weight flag.
    Dialog(onDismissRequest = onDismiss) { Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) { Text(if (existing == null) "New product" else "Edit product", fontSize = 18.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(8.dp)); FormGroup("Name") { PosTextField(name, { name = it }) }; FormGroup("SKU / barcode") { PosTextField(sku, { sku = it }) }; if (existing != null) FormGroup("Brand") { PosTextField(brand, { brand = it }) }; FormGroup("Category") { PosTextField(category, { category = it }) }; Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { FormGroup("Price") { PosTextField(price, { price = it }) } }; Column(Modifier.weight(1f)) { FormGroup("Cost") { PosTextField(cost, { cost = it }) } } }; Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { FormGroup("Qty") { PosTextField(qty, { qty = it }) } }; Column(Modifier.weight(1f)) { FormGroup("Low stock") { PosTextField(threshold, { threshold = it }) } } }; FilterChip(weight, { weight = !weight }, { Text("Sold by weight / kg") }); Spacer(Modifier.height(8.dp)); PrimaryButton("Save", valid) { onSave(name, sku, brand, category, price.toDoubleOrNull() ?: 0.0, cost.toDoubleOrNull() ?: 0.0, qty.toDoubleOrNull() ?: 0.0, threshold.toDoubleOrNull() ?: 0.0, weight) }; TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = cancelLabel) } }
}

/** One catalog row: name, stock and price, with Edit and Restock. */
@Composable
private fun ProductRow(product: Product, editing: MutableState<Product?>, adding: MutableState<Boolean>, restocking: MutableState<Product?>) {
    // Padding before the background leaves a gap outside each white card; the padding after it
    // spaces the content inside.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp).background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(product.name, fontWeight = FontWeight.SemiBold)
            Text("Stock ${Money.qty(product.quantity)} · ${Money.format(product.price)}", color = textSecondary, fontSize = 12.sp)
        }
        // The click handlers are built from the shared state holders rather than from screen
        // callbacks.
        TextButton(onClick = InventoryEditClick(product, editing, adding), content = editLabel)
        TextButton(onClick = RestockClick(product, restocking), content = restockLabel)
    }
}
