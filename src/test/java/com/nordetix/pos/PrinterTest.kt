/*
 * Checks the Bluetooth printer path. With no saved device, printing fails. A Robolectric bonded
 * device is then chosen, saved and printed to. pairedPrinter fakes the paired device and pipes its
 * socket into an in-memory buffer, and the function it returns reads whatever has been printed so
 * far. Each test calls pairedPrinter before bondedDevices and saves the settings before printing.
 */
package com.nordetix.pos

import android.Manifest
import android.bluetooth.BluetoothManager
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    /** The printer is a device: Robolectric's bonded device and its socket stand in for it. */
    private fun pairedPrinter(): () -> String {
        // Both permissions are granted so the manager may list bonded devices and connect to them.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("POS-58")
        shadowOf(app().getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(device))
        // The pipe holds 64 KiB (1 shl 16). Nothing drains it until printed() is called, so a slip
        // must fit in that space.
        val sink = PipedInputStream(1 shl 16)
        // Bytes the manager writes to the device's RFCOMM socket land in sink.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(PipedOutputStream(sink))
        // Reads only what is available now and decodes it as ISO-8859-1, so each printed byte
        // becomes one character.
        fun printed() = String(ByteArray(sink.available()).also { sink.read(it) }, Charsets.ISO_8859_1)

        return ::printed
    }

    @Test
    fun aChosenPairedPrinterIsSavedAndPrintsTheTestSlip() {
        val vm = registeredShop()
        val manager = vm.c.printerManager
        // Before any device is saved, printing fails with this message instead of throwing.
        assertEquals("No printer is configured", runBlocking { manager.printTestSlip("Corner Shop") }.exceptionOrNull()?.message)
        val printed = pairedPrinter()
        val paired = manager.bondedDevices().single()
        manager.saveSettings(manager.currentSettings().copy(deviceName = paired.name, deviceAddress = paired.address))
        // A new manager instance reads the saved address, so the settings outlive the instance
        // that saved them.
        assertEquals("00:11:22:33:44:55", com.nordetix.pos.printer.BluetoothPrinterManager(app()).currentSettings().deviceAddress)
        assertTrue(runBlocking { manager.printTestSlip(vm.session.shopName) }.isSuccess)
        printed().let { assertTrue(it, "Corner Shop" in it && "Printer OK" in it) }
    }

    @Test
    fun aCashReceiptPrintsItsLinesTotalAndChange() {
        val vm = registeredShop()
        val manager = vm.c.printerManager
        val printed = pairedPrinter()
        val paired = manager.bondedDevices().single()
        manager.saveSettings(manager.currentSettings().copy(deviceName = paired.name, deviceAddress = paired.address))

        val tea = vm.addProduct("Tea", 2.0, 10.0)
        // Three teas at 2.0 make 6.0, and 10.0 received gives change of 4.00, which must appear on
        // the slip.
        val receipt = runBlocking { vm.loadReceipt(vm.sell(tea, 3.0, received = 10.0)) }!!
        assertTrue(runBlocking { manager.printReceipt(receipt, copies = 1) }.isSuccess)
        printed().let { assertTrue(it, "Tea" in it && "TOTAL" in it && "Change: $4.00" in it) }
    }
}
