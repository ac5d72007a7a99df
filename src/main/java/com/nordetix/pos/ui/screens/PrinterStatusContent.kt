/*
 * Renders the default printer card from shared Compose state: the saved printer name and address,
 * each with a placeholder when blank, then a one-line connection status. The status comes from the
 * printing flag, whether the settings are configured, and whether the saved address matches a
 * paired device. The status colour depends only on configuration.
 */
package com.nordetix.pos.ui.screens

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordetix.pos.printer.PrinterSettings
import com.nordetix.pos.ui.theme.Danger as danger
import com.nordetix.pos.ui.theme.PrimaryDark as primaryDark
import com.nordetix.pos.ui.theme.Success as success
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

/** Default printer name, mac address and a Bt print status. */
private class PrinterStatusContent(
    private val settings: MutableState<PrinterSettings>,
    private val paired: MutableState<List<BluetoothDevice>>,
    private val printing: MutableState<Boolean>,
) {
    @Composable
    @SuppressLint("MissingPermission")
    private fun ColumnScope.PrinterStatusContent() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "DEFAULT PRINTER",
                color = textSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = settings.value.deviceName.ifBlank { "Not configured" },
                modifier = Modifier.padding(top = 6.dp),
                color = primaryDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text =
                    settings.value.deviceAddress.ifBlank {
                        "Choose a paired 58mm Bluetooth printer"
                    },
                color = textSecondary,
                fontSize = 12.sp,
            )
            val isPaired =
                paired.value.any {
                    // A device whose address read throws counts as not paired, so one failing
                    // device cannot break the whole check.
                    runCatching { it.address == settings.value.deviceAddress }.getOrDefault(false)
                }
            val status =
                when {
                    printing.value -> "Connected · printing"
                    !settings.value.isConfigured -> "Not configured"
                    isPaired -> "Disconnected · paired"
                    else -> "Disconnected"
                }
            // The colour ignores printing and pairing, so a configured but disconnected printer
            // still shows in the success colour, and every unconfigured state, printing included,
            // shows in the danger colour.
            val statusColor = if (settings.value.isConfigured) success else danger
            Text(
                text = status,
                modifier = Modifier.padding(top = 6.dp),
                color = statusColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
