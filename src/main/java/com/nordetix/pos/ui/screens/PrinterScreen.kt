/*
 * Builds the Compose screen where the user picks a default Bluetooth receipt printer from bonded
 * or discovered devices, sets auto-print and copy count, and sends a test slip. All screen state
 * is held in remembered Compose state, and every settings edit replaces the local settings copy
 * and passes it to the printer manager's saveSettings. Scanning and test printing both check
 * runtime permissions and whether Bluetooth is on, detouring through the rationale dialog, the
 * permission launcher and the enable-Bluetooth launcher. pendingPermissionAction and
 * testPrintAfterPermission record which action to resume when those launchers return. A broadcast
 * receiver, registered for as long as the screen is composed, fills the discovered list and clears
 * the scanning flag when discovery finishes.
 */
package com.nordetix.pos.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.Bg as bg
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.PrimaryDark as primaryDark
import com.nordetix.pos.ui.theme.Success as success
import com.nordetix.pos.ui.theme.SurfaceTint as surfaceTint
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary
import kotlinx.coroutines.launch

/**
 * Lint's permission check is suppressed for the whole screen, so the Bluetooth calls below rely on
 * the runtime hasPermissions checks and on runCatching wrappers instead.
 */
@SuppressLint("MissingPermission")
@Composable
fun PrinterScreen(vm: PosAppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the system service is looked up once per composition lifetime; the safe cast
    // leaves it null when the service is not a BluetoothManager, and bluetoothAdapter is then null
    // too.
    val bluetoothManager = remember {
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }
    val bluetoothAdapter = bluetoothManager?.adapter
    val manager = vm.c.printerManager
    val scope = rememberCoroutineScope()

    // A snapshot state list, so devices the broadcast receiver adds recompose the screen; the
    // receiver skips any address already present.
    val discovered = remember { mutableStateListOf<BluetoothDevice>() }
    var paired by remember { mutableStateOf(listOf<BluetoothDevice>()) }
    // Seeded once from the manager; afterwards the screen shows this local copy and does not
    // re-read the manager.
    var settings by remember { mutableStateOf(manager.currentSettings()) }
    var scanning by remember { mutableStateOf(false) }
    var printing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var enableBluetoothPrompt by remember { mutableStateOf(false) }
    var permissionDenied by remember { mutableStateOf(false) }
    var permissionDeniedPermanently by remember { mutableStateOf(false) }
    var permissionRationaleOpen by remember { mutableStateOf(false) }
    // Set while a test print waits for a permission grant or for Bluetooth to be enabled; the
    // permission launcher clears it so a later unrelated grant cannot start a print.
    var testPrintAfterPermission by remember { mutableStateOf(false) }
    // Either "scan" or "test": it chooses which permission set the rationale dialog requests and
    // which action runs after a grant or after Bluetooth is turned on.
    var pendingPermissionAction by remember { mutableStateOf("scan") }

    // True only when every permission for the action is granted; when requiredPermissions returns
    // an empty array, all() is true and nothing is requested.
    fun hasPermissions(action: String): Boolean = requiredPermissions(action).all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    // Without connect permission the previous list is left unchanged rather than cleared.
    fun refreshPaired() {
        if (hasPermissions("connect")) paired = manager.bondedDevices()
    }

    // Reads are wrapped in runCatching, so a failed address read yields "" and a null, blank or
    // failed name becomes "Bluetooth printer". The message contains "selected", which makes the
    // status text green.
    fun choose(device: BluetoothDevice) {
        val address = runCatching { device.address }.getOrDefault("")
        val name = (runCatching { device.name }.getOrNull() ?: "").ifBlank { "Bluetooth printer" }
        settings = settings.copy(
            deviceName = name,
            deviceAddress = address,
        )
        manager.saveSettings(settings)
        message = "$name selected as default printer"
    }

    // The checks run in order: adapter present, permissions granted, Bluetooth on. Each failed
    // check opens a dialog and returns, and the matching launcher calls scanNow again once that
    // step succeeds.
    fun scanNow() {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            message = "This device does not support Bluetooth"
            return
        }
        if (!hasPermissions("scan")) {
            pendingPermissionAction = "scan"
            permissionRationaleOpen = true
            return
        }
        if (!adapter.isEnabled) {
            // Cleared so the enable dialog sets pendingPermissionAction to "scan" instead of
            // resuming a test print.
            testPrintAfterPermission = false
            enableBluetoothPrompt = true
            return
        }
        // Results from a previous scan are dropped before the new discovery starts.
        discovered.clear()
        refreshPaired()
        // startDiscovery returns false when discovery cannot start; otherwise scanning stays true
        // until ACTION_DISCOVERY_FINISHED or the Stop button.
        scanning = adapter.startDiscovery()
        if (!scanning) message = "Bluetooth scan could not start. Check Bluetooth and location settings."
    }

    // Does not check permissions itself; callers check them first. A missing or disabled adapter
    // marks the print as pending and opens the enable prompt, and enableBluetoothLauncher resumes
    // it.
    fun startTestPrint() {
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            testPrintAfterPermission = true
            enableBluetoothPrompt = true
            return
        }
        scope.launch {
            // While printing is true the Test button is disabled and a spinner shows in the
            // printer card; it is reset after the result either way.
            printing = true
            manager.printTestSlip(vm.session.shopName).fold(
                onSuccess = { message = "Test slip printed · Printer OK" },
                onFailure = { message = it.message },
            )
            printing = false
        }
    }

    // granted is true only if every requested permission came back true; an empty result also
    // counts as granted.
    val permissionsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result.values.all { it }
        // Reset whether granted or not, so a later grant does not fire a stale print; a resumed
        // test print that waits for Bluetooth sets it again.
        val testAsked = testPrintAfterPermission
        testPrintAfterPermission = false
        permissionDenied = !granted
        // Treated as permanent when the system will no longer show a rationale for some denied
        // permission. Outside an Activity context this is never true, so the denial dialog offers
        // to ask again.
        permissionDeniedPermanently = !granted && result.filterValues { !it }.keys.any { permission ->
            val activity = context as? Activity
            activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }
        if (granted) {
            refreshPaired()
            // A "scan" grant reruns scanNow; otherwise a test print runs only if one was waiting.
            // If Bluetooth is off, startTestPrint marks it pending again.
            if (pendingPermissionAction == "scan") scanNow() else if (testAsked) startTestPrint()
        } else {
            message = "Bluetooth permission was denied."
        }
    }

    // The prompt flag is cleared on every result. Only RESULT_OK resumes the pending scan or test
    // print; cancelling shows a message instead.
    val enableBluetoothLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        enableBluetoothPrompt = false
        if (result.resultCode == Activity.RESULT_OK) {
            refreshPaired()
            // pendingPermissionAction was set by the enable dialog, based on whether a test print
            // is waiting.
            if (pendingPermissionAction == "scan") scanNow() else if (testPrintAfterPermission) {
                // Cleared before resuming, so a second enable prompt opened by startTestPrint
                // starts from a fresh flag that startTestPrint sets again.
                testPrintAfterPermission = false
                startTestPrint()
            }
        } else {
            message = "Bluetooth must be enabled to print."
        }
    }

    // Remembered with the same keys as the DisposableEffect, so the instance that is registered is
    // also the one unregistered when the screen leaves composition.
    val receiver = remember(context, bluetoothAdapter) {
        object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = intent.bluetoothDevice()
                        // Devices are deduplicated by address, because discovery can report the
                        // same device more than once.
                        if (device != null && device.address !in discovered.map { it.address }) discovered.add(device)
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> scanning = false
                }
            }
        }
    }

    // Registration lasts as long as this effect. onDispose cancels any running discovery and
    // unregisters the receiver, each inside runCatching so a thrown exception cannot break
    // disposal.
    DisposableEffect(context, receiver) {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose {
            runCatching { bluetoothAdapter?.cancelDiscovery() }
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    // Runs once on first composition to fill the paired list when permission is already granted.
    LaunchedEffect(Unit) { refreshPaired() }

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("←", color = primary, fontWeight = FontWeight.SemiBold) }
            Text("Printer", color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // weight(1f) gives this column the height left under the header row, so its content
        // scrolls while the header stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("DEFAULT RECEIPT PRINTER", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // Blank settings fields fall back to placeholder text instead of showing empty
                    // lines.
                    val selectedName = settings.deviceName.ifBlank { "No printer selected" }
                    val selectedAddress = settings.deviceAddress.ifBlank { "Choose a Bluetooth thermal printer" }
                    Text(selectedName, color = primaryDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                    Text(selectedAddress, color = textSecondary, fontSize = 12.sp)
                    Text("Connection: Bluetooth", color = primary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    if (printing) CircularProgressIndicator(modifier = Modifier.padding(top = 12.dp), color = primary, strokeWidth = 2.dp)
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text("PAIRED DEVICES", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { refreshPaired(); message = "Paired devices refreshed" }) { Text("Refresh", color = primary) }
            }
            if (paired.isEmpty()) Text("No paired devices found. Pair your printer in Android Bluetooth settings first.", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
            // A row is marked Default when its address matches the saved address; an address that
            // cannot be read compares as "".
            paired.forEach { device -> DeviceRow(device, settings.deviceAddress == runCatching { device.address }.getOrDefault("")) { choose(device) } }

            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while a scan runs, so startDiscovery is not called again mid-scan.
                PrimaryButton(text = if (scanning) "Scanning…" else "Scan for devices", enabled = !scanning, onClick = ::scanNow)
                // Stop clears the flag directly instead of waiting for the
                // ACTION_DISCOVERY_FINISHED broadcast.
                if (scanning) TextButton(onClick = { runCatching { bluetoothAdapter?.cancelDiscovery() }; scanning = false }) { Text("Stop", color = textSecondary) }
            }
            if (scanning) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).padding(8.dp), color = primary)

            if (discovered.isNotEmpty()) {
                Text("FOUND DEVICES", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
                // Choosing a found device also cancels the scan, since discovery is no longer
                // needed once a printer is picked.
                discovered.forEach { device -> DeviceRow(device, settings.deviceAddress == runCatching { device.address }.getOrDefault("")) { choose(device); runCatching { bluetoothAdapter?.cancelDiscovery() }; scanning = false } }
            }

            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("PRINT SETTINGS", color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Auto-print after sale", color = primaryDark, fontWeight = FontWeight.SemiBold)
                            Text("Print the receipt when a sale is completed", color = textSecondary, fontSize = 11.sp)
                        }
                        // Each toggle is saved at once; no separate save button exists.
                        Switch(checked = settings.autoPrint, onCheckedChange = { checked -> settings = settings.copy(autoPrint = checked); manager.saveSettings(settings) })
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column {
                            Text("Copies", color = primaryDark, fontWeight = FontWeight.SemiBold)
                            Text("Paper width is fixed at 58 mm (32 characters)", color = textSecondary, fontSize = 11.sp)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Copies are clamped to the range 1 to 3 and saved on every tap: at 1,
                            // minus gives 0, which is coerced back to 1; at 3, plus gives 4, which
                            // becomes 3.
                            TextButton(onClick = { settings = settings.copy(copies = (settings.copies - 1).coerceAtLeast(1)); manager.saveSettings(settings) }) { Text("−", color = primary) }
                            Text("${settings.copies}", fontWeight = FontWeight.Bold)
                            TextButton(onClick = { settings = settings.copy(copies = (settings.copies + 1).coerceAtMost(3)); manager.saveSettings(settings) }) { Text("+", color = primary) }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("Test the connection before printing a customer receipt.", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            // Enabled only when no print is running and settings.isConfigured is true.
            PrimaryButton(
                text = if (printing) "Printing test slip…" else "Test Printer",
                enabled = !printing && settings.isConfigured,
            ) {
                // Without connect permission the test is recorded as pending and the rationale
                // dialog opens; a grant in permissionsLauncher then starts the print.
                if (!hasPermissions("connect")) {
                    pendingPermissionAction = "test"
                    testPrintAfterPermission = true
                    permissionRationaleOpen = true
                } else {
                    startTestPrint()
                }
            }

            message?.let {
                // Shown in the success colour when the text contains "printed" or "selected",
                // ignoring case, as in "Test slip printed · Printer OK" or the choose message;
                // every other message uses the secondary colour.
                Text(it, color = if (it.contains("printed", true) || it.contains("selected", true)) success else textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 14.dp))
            }
        }
    }

    // Continue requests the permission set for pendingPermissionAction, so a test print asks only
    // for the connect permissions and a scan also asks for scan or location.
    if (permissionRationaleOpen) {
        AlertDialog(
            onDismissRequest = { permissionRationaleOpen = false },
            title = { Text("Allow Bluetooth access") },
            text = { Text("The POS app needs Bluetooth permission to list paired printers, scan for nearby devices, and send receipts to your thermal printer.") },
            confirmButton = {
                TextButton(onClick = {
                    permissionRationaleOpen = false
                    permissionsLauncher.launch(requiredPermissions(pendingPermissionAction))
                }) { Text("Continue", color = primary, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { permissionRationaleOpen = false }) { Text("Cancel") } },
        )
    }

    // On a permanent denial the confirm button opens this app's system settings page; otherwise it
    // reopens the rationale dialog so the request can be made again.
    if (permissionDenied) {
        AlertDialog(
            onDismissRequest = { permissionDenied = false },
            title = { Text("Bluetooth permission required") },
            text = { Text("Bluetooth permission is needed to discover and connect to receipt printers. You can enable it now or continue without printing.") },
            confirmButton = {
                TextButton(onClick = {
                    permissionDenied = false
                    if (permissionDeniedPermanently) {
                        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
                    } else permissionRationaleOpen = true
                }) { Text(if (permissionDeniedPermanently) "Open settings" else "Grant permission", fontWeight = FontWeight.Bold, color = primary) }
            },
            dismissButton = { TextButton(onClick = { permissionDenied = false }) { Text("Continue without printing") } },
        )
    }

    // pendingPermissionAction is derived from testPrintAfterPermission here, just before
    // launching, so enableBluetoothLauncher knows what to resume.
    if (enableBluetoothPrompt) {
        AlertDialog(
            onDismissRequest = { enableBluetoothPrompt = false },
            title = { Text("Turn on Bluetooth") },
            text = { Text("Bluetooth is required to communicate with the receipt printer.") },
            confirmButton = {
                TextButton(onClick = {
                    enableBluetoothPrompt = false
                    pendingPermissionAction = if (testPrintAfterPermission) "test" else "scan"
                    runCatching { enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }.onFailure {
                        // Reached only if launching the enable request throws; the user is then
                        // pointed to system settings.
                        message = "Enable Bluetooth in Android Settings."
                    }
                }) { Text("Enable", fontWeight = FontWeight.Bold, color = primary) }
            },
            dismissButton = { TextButton(onClick = { enableBluetoothPrompt = false }) { Text("Cancel", color = textSecondary) } },
        )
    }
}

// Android 12+ uses the runtime Bluetooth permissions; older versions need location access to scan.
fun requiredPermissions(action: String): Array<String> = when {
    // On API 31 and later, "scan" needs both connect and scan permissions, and any other action
    // needs connect only. On API 30 and lower, "scan" needs fine location, and any other action
    // needs nothing, so hasPermissions("connect") is true there.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && action == "scan" -> arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN,
    )
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
    Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && action == "scan" -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    else -> emptyArray()
}

/**
 * Draws one selectable device row; a failed or blank name read shows "Bluetooth device", and a
 * failed address read shows an empty line.
 */
@Composable
private fun DeviceRow(device: BluetoothDevice, isDefault: Boolean, onClick: () -> Unit) {
    val name = runCatching { device.name }.getOrNull()?.ifBlank { null } ?: "Bluetooth device"
    val address = runCatching { device.address }.getOrDefault("")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(if (isDefault) surfaceTint else Color.White, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Bluetooth, contentDescription = "Bluetooth device", tint = primary)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(name, color = primaryDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(address, color = textSecondary, fontSize = 11.sp)
        }
        if (isDefault) Text("Default", color = success, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * API 33 and later use the typed getParcelableExtra overload, and older versions use the
 * deprecated untyped one; either returns null when the intent carries no device extra.
 */
internal fun Intent.bluetoothDevice(): BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
} else {
    @Suppress("DEPRECATION")
    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
}
