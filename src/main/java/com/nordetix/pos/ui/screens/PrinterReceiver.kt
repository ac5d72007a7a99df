/*
 * Receives Bluetooth discovery broadcasts and writes them into Compose state: each newly found
 * device joins a snapshot list, and the end of discovery clears the scanning flag.
 */
package com.nordetix.pos.ui.screens

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class PrinterReceiver(
    private val found: SnapshotStateList<BluetoothDevice>,
    private val scanning: MutableState<Boolean>,
) : BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing action ends handling without any state change.
        val action = intent?.action ?: return
        when (action) {
            BluetoothDevice.ACTION_FOUND -> {
                val extraDevice = intent.bluetoothDevice()
                // Devices stay unique by address, so a repeat report of an already listed device
                // is ignored.
                if (extraDevice != null && found.none { it.address == extraDevice.address }) {
                    found.add(extraDevice)
                }
            }

            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> scanning.value = false
        }
    }
}
