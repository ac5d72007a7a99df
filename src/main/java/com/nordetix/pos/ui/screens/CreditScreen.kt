/*
 * Shows the credit clients held by the view model as a searchable list of cards with each
 * outstanding balance, and hosts two dialogs driven by local state. The list is recomputed from
 * the current clients and search text on every recomposition. Tapping Pay stores that client in
 * paying, which opens the payment dialog; admins also get a New client dialog. Both dialogs hand
 * their input straight to the view model and then close themselves.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.FormGroup
import com.nordetix.pos.ui.components.PosTextField
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.PrimaryDark as primaryDark
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

@Composable
fun CreditScreen(vm: PosAppViewModel) {
    // collectAsState subscribes to the view model's clients stream, so any change it emits
    // recomposes the screen and reruns the filter below.
    val clients by vm.clients.collectAsState()
    var search by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // Holds the client object captured when Pay was tapped; a non-null value is what opens the
    // payment dialog further down.
    var paying by remember { mutableStateOf<CreditClient?>(null) }
    // Match on full name (case-insensitive) or phone
    val list = clients.filter { search.isBlank() || ("${it.firstName} ${it.lastName}").contains(search, true) || it.phone.contains(search) }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Clients & balances", color = com.nordetix.pos.ui.theme.PrimaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Only the button is gated on the admin flag; the dialog itself opens whenever adding
            // is true.
            if (vm.session.isAdmin) TextButton({ adding = true }) { Text("＋ New client") }
        }
        PosTextField(search, { search = it }, "Search clients...")
        Spacer(Modifier.height(8.dp))
        // The same message appears when clients exist but the search filters every one of them
        // out.
        if (list.isEmpty()) Text("No credit clients yet", modifier = Modifier.padding(24.dp), color = com.nordetix.pos.ui.theme.TextSecondary)
        else LazyColumn {
            // Keying by id lets Compose keep each card's identity across list changes; Compose
            // requires these keys to be unique within the list.
            items(list, key = { it.id }) { c ->
                Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // take(1) on an empty first name yields an empty string, so no initial is
                        // drawn rather than an error.
                        Text(c.firstName.take(1).uppercase(), color = com.nordetix.pos.ui.theme.Primary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("${c.firstName} ${c.lastName}", fontWeight = FontWeight.SemiBold)
                            Text(c.phone.ifBlank { "—" }, color = com.nordetix.pos.ui.theme.TextSecondary, fontSize = 12.sp)
                        }
                        Text(Money.format(c.balance), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        TextButton({ paying = c }) { Text("Pay") }
                    }
                }
            }
        }
    }

    // These fields are remembered inside the if, so they leave composition when the dialog closes
    // and start empty on every reopen.
    if (adding) { var fn by remember { mutableStateOf("") }; var ln by remember { mutableStateOf("") }; var ph by remember { mutableStateOf("") }
        Dialog({ adding = false }) { Column(Modifier.background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
            Text("New client", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            FormGroup("First name") { PosTextField(fn, { fn = it }, "First name", Modifier.fillMaxWidth()) }
            FormGroup("Last name") { PosTextField(ln, { ln = it }, "Last name", Modifier.fillMaxWidth()) }
            FormGroup("Phone") { PosTextField(ph, { ph = it }, "Phone", Modifier.fillMaxWidth()) }
            // The three strings go to addClient exactly as typed, blank ones included, and the
            // dialog closes right after the call.
            PrimaryButton("Save", onClick = { vm.addClient(fn, ln, ph); adding = false })
            TextButton({ adding = false }) { Text("Cancel") }
        } }
    }

    // The amount is remembered inside let, so it resets each time a client's dialog opens.
    paying?.let { c -> var amt by remember { mutableStateOf("") }
        Dialog({ paying = null }) { Column(Modifier.background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
            Text("${c.firstName} ${c.lastName}", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text("Outstanding ${Money.format(c.balance)}", color = com.nordetix.pos.ui.theme.Primary)
            Spacer(Modifier.height(8.dp))
            FormGroup("Receive payment") { PosTextField(amt, { amt = it }, "0.00", Modifier.fillMaxWidth()) }
            // Text that does not parse as a Double, such as an empty field, gives null, so nothing
            // is recorded but the dialog still closes. For example, "12.50" passes 12.5 to
            // receivePayment.
            PrimaryButton("Record payment", onClick = { amt.toDoubleOrNull()?.let { vm.receivePayment(c, it) }; paying = null })
            TextButton({ paying = null }) { Text("Cancel") }
        } }
    }
}
