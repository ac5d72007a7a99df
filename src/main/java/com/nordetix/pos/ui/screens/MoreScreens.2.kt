package com.nordetix.pos.ui.screens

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordetix.pos.data.local.entity.ZimraSettings
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.FormGroup
import com.nordetix.pos.ui.components.PosTextField
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.bg
import com.nordetix.pos.ui.theme.primaryDark
import com.nordetix.pos.ui.theme.textSecondary

// Settings screen that edits the shop name, profile, ZIMRA settings or shows
// printer and about text, depending on the route it is opened with.
@Composable
fun SettingsFeatureScreen(model: PosAppViewModel, route: String, onBack: () -> Unit) {
    // These states are seeded from the session only once and are not keyed on the route, so they
    // keep their edited values across recompositions.
    val shopName = remember { mutableStateOf(model.session.shopName) }
    val fullName = remember { mutableStateOf(model.session.fullName) }
    val mobile = remember { mutableStateOf("") }
    // This default, built from the session store id or an empty string, stays in place when no
    // settings have been stored.
    val zimra = remember { mutableStateOf(ZimraSettings(storeId = model.session.storeId ?: "")) }

    // Load stored values for the route being edited.
    LaunchedEffect(route) {
        // Runs again whenever the route changes, and a null result keeps the current value instead
        // of clearing it.
        if (route == "zimra") zimra.value = model.zimraSettings() ?: zimra.value
        if (route == "profile") {
            val userId = model.session.userId
            // A missing user id or profile leaves the mobile number empty rather than null.
            mobile.value = userId?.let { model.c.db.profileDao().getById(it)?.mobile }.orEmpty()
        }
    }

    // Any route not listed here falls through to the About title, matching the else branch of the
    // body below.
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

        when (route) {
            "profile" -> {
                FormGroup("Full name") {
                    PosTextField(fullName.value, { fullName.value = it }, "Full name")
                }
                FormGroup("Mobile number") {
                    PosTextField(mobile.value, { mobile.value = it }, "Mobile number")
                }
                // Both fields are saved before leaving, even if only one of them was changed.
                PrimaryButton("Save Profile", onClick = {
                    model.updateFullName(fullName.value)
                    model.updateMobile(mobile.value)
                    onBack()
                })
            }
            "shopname" -> {
                FormGroup("Shop name") {
                    PosTextField(shopName.value, { shopName.value = it }, "My Shop")
                }
                // The shop name is saved as typed, so a blank name is accepted.
                PrimaryButton("Save Shop Name", onClick = {
                    model.updateShopName(shopName.value)
                    onBack()
                })
            }
            "zimra" -> {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("ENABLE ZIMRA COMPLIANCE", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    // Each edit replaces the local copy only; nothing is persisted until the save
                    // button is pressed.
                    Switch(checked = zimra.value.enabled, onCheckedChange = { zimra.value = zimra.value.copy(enabled = it) })
                }
                FormGroup("TIN NUMBER") {
                    // Non-digits are dropped as typed, so a pasted "12-34 56" is stored as
                    // "123456". The same rule applies to the VAT and BPN numbers.
                    PosTextField(zimra.value.tinNumber, { zimra.value = zimra.value.copy(tinNumber = it.filter(Char::isDigit)) }, "1234567890", keyboardType = KeyboardType.Number)
                }
                FormGroup("VAT NUMBER") {
                    PosTextField(zimra.value.vatNumber, { zimra.value = zimra.value.copy(vatNumber = it.filter(Char::isDigit)) }, "123456789", keyboardType = KeyboardType.Number)
                }
                FormGroup("BPN NUMBER") {
                    PosTextField(zimra.value.bpnNumber, { zimra.value = zimra.value.copy(bpnNumber = it.filter(Char::isDigit)) }, "12345", keyboardType = KeyboardType.Number)
                }
                FormGroup("VAT RATE (%)") {
                    // Text that does not parse as a number, including an empty field, leaves the
                    // rate unchanged, so the field shows the previous rate again.
                    PosTextField(zimra.value.vatRate.toString(), { zimra.value = zimra.value.copy(vatRate = it.toDoubleOrNull() ?: zimra.value.vatRate) }, "15.5", keyboardType = KeyboardType.Decimal)
                }
                Text(
                    "Pricing mode: ${if (zimra.value.pricesIncludeVat) "Prices include VAT" else "Prices exclude VAT"}",
                    Modifier
                        .clickable { zimra.value = zimra.value.copy(pricesIncludeVat = !zimra.value.pricesIncludeVat) }
                        .padding(vertical = 12.dp),
                )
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
                // Validation applies only while compliance is enabled, so disabled settings can be
                // saved with blank numbers. When enabled, all three numbers must be non-blank and
                // the rate must lie in 0 to 100 inclusive.
                val canSaveZimra = !zimra.value.enabled || (
                    zimra.value.tinNumber.isNotBlank() &&
                        zimra.value.vatNumber.isNotBlank() &&
                        zimra.value.bpnNumber.isNotBlank() &&
                        zimra.value.vatRate in 0.0..100.0
                    )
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
