/*
 * Renders the payment panel for a pending sale. It shows the chosen credit client and the total,
 * and adds a VAT line when fiscal settings are enabled. The cashier picks cash or EcoCash, and for
 * cash the panel works out change or shortfall from the typed amount. All state lives in holders
 * passed in by the caller, so the class reads and writes them directly and recomposes when they
 * change. SALE calls vm.checkout, whose completion callback clears the cash entry and client
 * before passing the sale id to onReceipt.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.data.local.entity.ZimraSettings
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary
import com.nordetix.pos.ui.theme.Warning as warning

internal class PosScreenBody(
    private val total: Double,
    private val vatTotal: Double,
    private val vm: PosAppViewModel,
    private val selectedClientId: MutableState<String?>,
    private val onReceipt: (String) -> Unit,
    private val clients: State<List<CreditClient>>,
    private val selectingClient: MutableState<Boolean>,
    private val fiscal: State<ZimraSettings?>,
    private val paymentMethod: MutableState<String>,
    private val cashReceived: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Resolves the stored id against the current client list. It is null when no id is set or
        // the id is missing from the list, and then the label reads "Select client" and checkout
        // gets a null clientId.
        val selectedClient = clients.value.firstOrNull { it.id == selectedClientId.value }
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only raises the selectingClient flag; whatever observes that state is responsible
            // for showing a picker and writing selectedClientId.
            TextButton(onClick = { selectingClient.value = true }) {
                PosScreenClientLabel(client = selectedClient)
            }
            Text("Total Amount", color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(Money.format(total), modifier = Modifier.padding(vertical = 8.dp), color = primary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            // Needs settings that are non-null and enabled; the wording follows pricesIncludeVat,
            // while the amount is vatTotal exactly as passed in.
            if (fiscal.value?.enabled == true) {
                Text(
                    (if (fiscal.value?.pricesIncludeVat == true) "VAT included" else "VAT added") + ": " + Money.format(vatTotal),
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first string of each pair is the value stored in paymentMethod, compared
                // against "cash" and "ecocash" below and sent to checkout; the second is only the
                // chip text.
                listOf("cash" to "Cash", "ecocash" to "EcoCash").forEach { (value, label) ->
                    FilterChip(
                        selected = paymentMethod.value == value,
                        onClick = { paymentMethod.value = value },
                        label = { PosScreenChipLabel(label = label) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            if (paymentMethod.value == "cash") {
                Text("AMOUNT RECEIVED", modifier = Modifier.padding(top = 10.dp, bottom = 5.dp), color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    cashReceived.value,
                    { cashReceived.value = it.filter { c -> c.isDigit() || c == '.' } },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { PosScreenCashLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                val received = cashReceived.value.toDoubleOrNull() ?: 0.0
                // For example, a total of 12.50 with "20" typed gives 7.50 and shows "Change",
                // while "10" gives -2.50 and shows "Short by" the negated 2.50 in the warning
                // colour.
                val difference = received - total
                Text(
                    (if (difference < 0) "Short by " else "Change ") + Money.format(if (difference < 0) -difference else difference),
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = if (difference < 0) warning else primary,
                    fontWeight = FontWeight.Bold,
                )
            }

            PrimaryButton(
                "SALE",
                enabled = paymentMethod.value == "ecocash" || (cashReceived.value.toDoubleOrNull() ?: 0.0) >= total,
                onClick = {
                    vm.checkout(
                        method = paymentMethod.value,
                        amountReceived = if (paymentMethod.value == "cash") cashReceived.value.toDoubleOrNull() else null,
                        clientId = selectedClient?.id,
                    ) { saleId ->
                        cashReceived.value = ""
                        // Clearing the client and cash entry happens before onReceipt, so the next
                        // sale starts from an empty panel.
                        selectedClientId.value = null
                        onReceipt(saleId)
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
            // Closes the panel only by lowering payOpen; the typed cash, chosen method and
            // selected client are left as they were.
            OutlinedButton({ vm.payOpen.value = false }, Modifier.fillMaxWidth()) { PosScreenCancelLabel() }
        }
}
}

@Composable
private fun PosScreenClientLabel(client: CreditClient?) {
    // trim removes the trailing space left when lastName is empty.
    Text(client?.let { "Client: ${it.firstName} ${it.lastName}".trim() } ?: "Select client")
}

@Composable
private fun PosScreenChipLabel(label: String) = Text(label)

@Composable
private fun PosScreenCashLabel() = Text("0.00")

@Composable
private fun PosScreenCancelLabel() = Text("Cancel")
