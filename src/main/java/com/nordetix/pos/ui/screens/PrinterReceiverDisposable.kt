/*
 * Acts as the cleanup result of a Compose disposable effect: on disposal it unregisters the
 * printer receiver and cancels any Bluetooth discovery.
 */
package com.nordetix.pos.ui.screens

import android.bluetooth.BluetoothAdapter
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class PrinterReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: PrinterReceiver,
    private val adapter: BluetoothAdapter?,
) : DisposableEffectResult {
    override fun dispose() {
        // Each step is wrapped on its own, so a failed unregister still lets discovery be
        // cancelled.
        runCatching { context.unregisterReceiver(receiver) }
        runCatching { adapter?.cancelDiscovery() }
    }
}
