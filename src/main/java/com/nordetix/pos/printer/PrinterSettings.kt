/*
 * Stores the chosen printer and print options, and treats a blank address as meaning no printer is
 * set.
 */
package com.nordetix.pos.printer

data class PrinterSettings(
    val deviceName: String = "",
    val deviceAddress: String = "",
    val autoPrint: Boolean = false,
    val copies: Int = 1
) {
    val isConfigured: Boolean
        get() = deviceAddress.isNotBlank()
}
