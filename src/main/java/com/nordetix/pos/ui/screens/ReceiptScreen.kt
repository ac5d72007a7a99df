/*
 * Shows a stored sale's receipt and prints it to a Bluetooth printer. The receipt is loaded once
 * per sale id and rendered as a card, followed by Print and Done buttons. Every print request goes
 * through printNow, which stops at the first unmet requirement: no configured printer, missing
 * BLUETOOTH_CONNECT permission, or Bluetooth off. Instead of printing, it then flips a state flag,
 * and that flag opens a dialog or the permission request. The permission and enable-Bluetooth
 * result callbacks call printNow again, so a print that was interrupted resumes once the user
 * grants permission or turns Bluetooth on.
 */
package com.nordetix.pos.ui.screens

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.nordetix.pos.data.receipt.ReceiptData
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.AccentButton
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.Navy900 as navy900
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.PrimaryDark as primaryDark
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Takes onPrinterSetup, which only admins can reach through the printer dialog, and onDone, which
 * runs after the cart is cleared. autoPrintOnOpen prints once on entry, but only when the printer
 * settings also have autoPrint enabled.
 */
@Composable
fun ReceiptScreen(
    vm: PosAppViewModel,
    saleId: String,
    autoPrintOnOpen: Boolean = false,
    onDone: () -> Unit,
    onPrinterSetup: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same manager both supplies the settings flow collected below and performs the actual
    // print.
    val printer = vm.c.printerManager
    // Read once and remembered. It is null when the device has no Bluetooth service or adapter,
    // and printNow treats that the same as Bluetooth being off.
    val bluetoothAdapter = remember {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        manager?.adapter
    }
    // Keyed on saleId, so switching to another sale resets the receipt to null and shows the
    // loading state again. The print-status fields below are not keyed and carry over.
    val receipt = remember(saleId) { mutableStateOf<ReceiptData?>(null) }
    val loading = remember(saleId) { mutableStateOf(true) }
    var printing by remember { mutableStateOf(false) }
    var printMessage by remember { mutableStateOf<String?>(null) }
    var showPrinterDialog by remember { mutableStateOf(false) }
    var requestBluetoothConnect by remember { mutableStateOf(false) }
    var showEnableBluetooth by remember { mutableStateOf(false) }
    var pendingPrintAfterPermission by remember { mutableStateOf(false) }
    // Keyed on saleId so that auto-print fires at most once per sale, even when the effect keys
    // change later.
    var autoPrintHandled by remember(saleId) { mutableStateOf(false) }
    val printerSettings by printer.settings.collectAsState()

    val bluetoothPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted && pendingPrintAfterPermission) {
                receipt.value?.let { current ->
                    printNow(context, bluetoothAdapter, scope, printerSettings, { showPrinterDialog = true },
                        { pendingPrintAfterPermission = it },
                        { requestBluetoothConnect = it },
                        { showEnableBluetooth = it },
                        printer, { printing = it }, { printMessage = it }, current)
                }
            } else if (!granted) {
                printMessage = "Allow Nearby devices permission to print."
            }
            // Both flags are cleared on every result. Resetting requestBluetoothConnect to false
            // lets the next true value restart its LaunchedEffect; if it stayed true, a second
            // request would not launch the dialog.
            pendingPrintAfterPermission = false
            requestBluetoothConnect = false
        }

    // Handles the system enable-Bluetooth prompt. On RESULT_OK it calls printNow again, which
    // re-checks the adapter before printing.
    val enableBluetoothLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                receipt.value?.let { current ->
                    printNow(context, bluetoothAdapter, scope, printerSettings, { showPrinterDialog = true },
                        { pendingPrintAfterPermission = it },
                        { requestBluetoothConnect = it },
                        { showEnableBluetooth = it },
                        printer, { printing = it }, { printMessage = it }, current)
                }
            } else {
                printMessage = "Bluetooth must be enabled to print."
            }
        }

    // Only after the load returns does loading become false. A null result then shows the
    // unavailable message instead of the card.
    LaunchedEffect(saleId) {
        receipt.value = vm.loadReceipt(saleId)
        loading.value = false
    }

    // The receiptNumber key changes from null to a value when loading finishes, which re-runs this
    // effect once data exists. Changes to the autoPrint setting or the flag also re-run it, but
    // autoPrintHandled prevents a second print.
    LaunchedEffect(receipt.value?.receiptNumber, printerSettings.autoPrint, autoPrintOnOpen) {
        val current = receipt.value
        if (!autoPrintHandled && current != null && printerSettings.autoPrint && autoPrintOnOpen) {
            autoPrintHandled = true
            printNow(context, bluetoothAdapter, scope, printerSettings, { showPrinterDialog = true },
                { pendingPrintAfterPermission = it },
                { requestBluetoothConnect = it },
                { showEnableBluetooth = it },
                printer, { printing = it }, { printMessage = it }, current)
        }
    }

    // This is the only place the permission dialog is launched, because printNow can only set a
    // flag. The effect runs whenever that flag changes and acts only when it is true.
    LaunchedEffect(requestBluetoothConnect) {
        if (requestBluetoothConnect) {
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    // The whole screen scrolls, so long item lists push the buttons further down rather than off
    // the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(navy900, RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("SALE RECEIPT", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
        Spacer(Modifier.height(12.dp))

        if (loading.value) {
            Text("Loading receipt…", color = textSecondary, modifier = Modifier.padding(32.dp))
        } else {
            val data = receipt.value
            if (data == null) {
                Text("This receipt is unavailable for your account.", color = textSecondary, modifier = Modifier.padding(24.dp))
            } else {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(18.dp))
                        .padding(18.dp)
                ) {
                    Text(
                        data.shopName,
                        color = primaryDark,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        "Receipt #${data.receiptNumber}",
                        color = textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp)
                    )
                    // A formatter is built on each recomposition, using the device locale.
                    // createdAt is passed to Date, so it is read as epoch milliseconds.
                    val fmt = SimpleDateFormat("dd MMM yyyy · HH:mm", Locale.getDefault())
                    Text(
                        fmt.format(Date(data.createdAt)),
                        color = textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp)
                    )
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider()
                    // The client row appears only when the receipt has a client name.
                    data.clientName?.let { ReceiptMeta("Client", it) }
                    ReceiptMeta("Cashier", data.cashierName)
                    // Upper-casing with Locale.US keeps the label stable on devices whose locale
                    // has special case rules, such as Turkish dotted and dotless i.
                    ReceiptMeta("Payment", data.paymentMethod.uppercase(Locale.US))
                    Spacer(Modifier.height(8.dp))
                    HorizontalDivider()
                    // Each line shows its name and "quantity × unit price" on the left and the
                    // line total on the right. The weighted column wraps long names instead of
                    // squeezing the total.
                    data.lines.forEach { line ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                                Text(line.name, color = primaryDark, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                Text(
                                    "${Money.qty(line.quantity)} × ${Money.format(line.unitPrice)}",
                                    color = textSecondary,
                                    fontSize = 11.sp
                                )
                            }
                            Text(Money.format(line.lineTotal), color = primaryDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    HorizontalDivider()
                    ReceiptAmount("Total", data.total, emphasized = true)
                    ReceiptAmount("Amount paid", data.amountPaid)
                    // Change is shown only for cash payments, compared case-insensitively, so
                    // "Cash" and "CASH" also match.
                    if (data.paymentMethod.equals("cash", true)) {
                        ReceiptAmount("Change", data.changeGiven)
                    }
                    // The tax section is shown only when the receipt carries tax data, with one
                    // row per VAT rate in the breakdown.
                    data.tax?.let { tax ->
                        Spacer(Modifier.height(8.dp))
                        HorizontalDivider()
                        Text("ZIMRA TAX DETAILS", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = primaryDark, modifier = Modifier.padding(top = 8.dp))
                        Text("TIN: ${tax.tinNumber}", fontSize = 12.sp, color = textSecondary)
                        Text("VAT: ${tax.vatNumber}", fontSize = 12.sp, color = textSecondary)
                        tax.vatBreakdown.forEach { breakdown ->
                            Text("VAT ${breakdown.rate}% · ${Money.format(breakdown.vatAmount)}", fontSize = 12.sp, color = textSecondary)
                        }
                    }
                    Text(
                        "Thank you for your business!",
                        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                        color = textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Shows the result of the last print attempt or why it could not start. The text
                // stays until another attempt replaces it.
                printMessage?.let {
                    Text(it, color = primaryDark, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                }
                Spacer(Modifier.height(12.dp))
                // The button is disabled while a print coroutine runs, so taps cannot start
                // overlapping jobs. It is re-enabled once printNow's coroutine sets printing back
                // to false.
                PrimaryButton(
                    if (printing) "Printing…" else "Print",
                    enabled = !printing
                ) {
                    printNow(context, bluetoothAdapter, scope, printerSettings, { showPrinterDialog = true },
                        { pendingPrintAfterPermission = it },
                        { requestBluetoothConnect = it },
                        { showEnableBluetooth = it },
                        printer, { printing = it }, { printMessage = it }, data)
                }
                Spacer(Modifier.height(8.dp))
                // The cart is cleared before navigating away, so the next sale starts empty.
                AccentButton("Done", onClick = {
                    vm.clearCart()
                    onDone()
                })
            }
        }
    }

    // Opened when printNow finds no configured printer. Only admins get a Set up button, which
    // closes the dialog and then calls onPrinterSetup; other users can only cancel.
    if (showPrinterDialog) {
        AlertDialog(
            onDismissRequest = { showPrinterDialog = false },
            title = { Text("Printer not configured") },
            text = {
                Text(
                    if (vm.session.isAdmin) "Set up a paired Bluetooth 58mm printer to print receipts."
                    else "Ask your administrator to set up a Bluetooth printer."
                )
            },
            confirmButton = {
                if (vm.session.isAdmin) {
                    TextButton(onClick = {
                        showPrinterDialog = false
                        onPrinterSetup()
                    }) { Text("Set up") }
                }
            },
            dismissButton = {
                TextButton(onClick = { showPrinterDialog = false }) { Text("Cancel") }
            }
        )
    }

    // Opened when the adapter is missing or disabled. The dialog is hidden before the system
    // prompt is launched.
    if (showEnableBluetooth) {
        AlertDialog(
            onDismissRequest = { showEnableBluetooth = false },
            title = { Text("Bluetooth is off") },
            text = { Text("Turn on Bluetooth to print receipts.") },
            confirmButton = {
                TextButton(onClick = {
                    showEnableBluetooth = false
                    runCatching {
                        // The prompt's result is handled by enableBluetoothLauncher, which retries
                        // the print.
                        enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    }.onFailure {
                        // Reached if launching the intent throws, for example when no activity can
                        // handle the enable request. The user is then pointed to Settings instead.
                        printMessage = "Enable Bluetooth in Android Settings."
                    }
                }) { Text("Enable") }
            },
            dismissButton = {
                TextButton(onClick = { showEnableBluetooth = false }) { Text("Cancel") }
            }
        )
    }
}

// Checks printer configuration, Bluetooth permission and adapter state before printing.
private fun printNow(
    context: Context,
    bluetoothAdapter: BluetoothAdapter?,
    scope: kotlinx.coroutines.CoroutineScope,
    printerSettings: com.nordetix.pos.printer.PrinterSettings,
    onNeedPrinter: () -> Unit,
    onPermissionPending: (Boolean) -> Unit,
    onRequestBluetoothConnect: (Boolean) -> Unit,
    onNeedBluetoothOn: (Boolean) -> Unit,
    printer: com.nordetix.pos.printer.BluetoothPrinterManager,
    setPrinting: (Boolean) -> Unit,
    setMessage: (String?) -> Unit,
    data: ReceiptData,
) {
    // The configuration check comes first, so an unconfigured printer shows the setup dialog
    // without asking for any Bluetooth permission.
    if (!printerSettings.isConfigured) {
        onNeedPrinter()
        return
    }
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S) onward. Older versions
    // skip this check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
        // pendingPrintAfterPermission is set before the request flag so that, once permission is
        // granted, the launcher callback knows to print this receipt.
        onPermissionPending(true)
        onRequestBluetoothConnect(true)
        return
    }
    // This check comes after the permission check, since reading adapter state can require
    // BLUETOOTH_CONNECT on Android 12 and later. A null adapter is treated the same as a disabled
    // one.
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
        onNeedBluetoothOn(true)
        return
    }
    // Printing runs in the screen's composition scope, so leaving the screen cancels it.
    scope.launch {
        setPrinting(true)
        val result = printer.printReceipt(data)
        // The printing flag is cleared before the result is reported, so the button is re-enabled
        // when the message appears. A failure with a null message falls back to a generic text.
        setPrinting(false)
        result
            .onSuccess { setMessage("Receipt printed") }
            .onFailure { setMessage(it.message ?: "Could not print receipt") }
    }
}

/**
 * Draws one label–value row, label on the left and value on the right, used for the client,
 * cashier and payment fields.
 */
@Composable
private fun ReceiptMeta(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = textSecondary, fontSize = 12.sp)
        Text(value, color = primaryDark, fontWeight = FontWeight.Medium, fontSize = 12.sp)
    }
}

/**
 * Draws one money row through Money.format. emphasized gives the Total row extra top padding, bold
 * larger label and value text, and the primary colour; other rows stay small.
 */
@Composable
private fun ReceiptAmount(label: String, amount: Double, emphasized: Boolean = false) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = if (emphasized) 12.dp else 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            color = if (emphasized) primaryDark else textSecondary,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal,
            fontSize = if (emphasized) 16.sp else 12.sp
        )
        Text(
            Money.format(amount),
            color = if (emphasized) primary else primaryDark,
            fontWeight = FontWeight.Bold,
            fontSize = if (emphasized) 19.sp else 12.sp
        )
    }
}
