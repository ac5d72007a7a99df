package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.FormGroup
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.primaryDark

/**
 * Shows each pair as name on the left and meta on the right. An empty list shows only the title.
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
            // Rows are indexed by position with no key, so changing the list recomposes rows by
            // slot rather than by identity.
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
    // Keyed on Unit, so the refresh runs each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshHome() }
    val expenses = vm.expenses.collectAsState()
    var adding by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Expenses", color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { adding = true }) { FeatherText("plus-circle") }
        }
        LazyColumn {
            val list = expenses.value
            // Keys must be unique, as LazyColumn throws on a repeated key. A stable id keeps each
            // row's identity when the list reloads or reorders.
            items(list, key = { it.id }) { e ->
                Row(
                    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(e.category, fontWeight = FontWeight.SemiBold)
                    Column {
                        Text("%.2f".format(e.amount), color = primaryDark, fontWeight = FontWeight.Bold)
                        Text(TaxCalculator.formatDecimal(e.createdAtEpochMs.toDouble()), fontSize = 12.sp, color = Color.Unspecified)
                    }
                }
            }
        }
    }
    // Category, amount and note are remembered inside this branch, so closing the dialog drops
    // them and each reopen starts from "General" with empty amount and note.
    if (adding) {
        var category by remember { mutableStateOf("General") }
        var amount by remember { mutableStateOf("") }
        var note by remember { mutableStateOf("") }
        // A back press or a tap outside the dialog closes it like Cancel and saves nothing.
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
