/*
 * Prints receipts and test slips to a paired Bluetooth printer over an RFCOMM socket. It keeps the
 * chosen printer, auto-print flag and copy count in shared preferences, mirrored by the settings
 * StateFlow. Each job is built in memory first as command bytes plus text reduced to printable
 * ASCII. printBytes then takes the mutex so only one job uses a printer at a time, and runs the
 * blocking connect and write on a worker thread under timeouts, with one retry. cancelCurrentPrint
 * acts from outside the lock through the shared runningSocket and cancelled fields.
 */
package com.nordetix.pos.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.nordetix.pos.data.receipt.ReceiptData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class BluetoothPrinterManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * readSettings and saveSettings use the same keys, so a key renamed in only one place loses
     * the stored value.
     */
    private val prefs = appContext.getSharedPreferences("ntek360_printer", Context.MODE_PRIVATE)
    private val queue = Mutex()
    /**
     * Looked up on every access; null means no Bluetooth manager or adapter, and every caller
     * treats that as no printer.
     */
    private val adapter: BluetoothAdapter?
        get() = appContext.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Socket of the attempt now connecting or writing, so cancelCurrentPrint on another thread can
     * close it.
     */
    @Volatile
    private var runningSocket: BluetoothSocket? = null

    /**
     * Reset at the start of each job in printBytes, so a cancel only affects the job running at
     * that moment.
     */
    @Volatile
    private var cancelled = false

    val settings = MutableStateFlow(readSettings())

    fun currentSettings(): PrinterSettings = settings.value

    /**
     * Missing keys give an empty name and address, auto-print off and one copy; a stored copy
     * count of 5 reads back as 3.
     */
    private fun readSettings(): PrinterSettings = PrinterSettings(
        deviceName = prefs.getString("name", "") ?: "",
        deviceAddress = prefs.getString("address", "") ?: "",
        autoPrint = prefs.getBoolean("autoPrint", false),
        copies = prefs.getInt("copies", 1).coerceIn(1, 3)
    )

    fun saveSettings(settings: PrinterSettings) {
        val copied = settings.copy(copies = settings.copies.coerceIn(1, 3))
        prefs.edit()
            .putString("name", copied.deviceName)
            .putString("address", copied.deviceAddress)
            .putBoolean("autoPrint", copied.autoPrint)
            .putInt("copies", copied.copies)
            .apply()
        // apply() writes to disk in the background, but the flow changes at once, so the next
        // print already uses the new printer.
        this.settings.value = copied
    }

    /**
     * With no adapter the list is empty; a device with a null name sorts as an empty string,
     * first.
     */
    fun bondedDevices(): List<BluetoothDevice> =
        adapter?.bondedDevices.orEmpty().sortedBy { it.name.orEmpty().lowercase(Locale.getDefault()) }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /**
     * Closing the socket makes a blocked connect() or write() throw an IOException. The flag
     * stops the print from trying again on a fresh socket.
     */
    fun cancelCurrentPrint() {
        cancelled = true
        runCatching { runningSocket?.close() }
    }

    /**
     * The default is read from settings at call time, and any count is clamped to 1..3.
     */
    suspend fun printReceipt(
        receipt: ReceiptData,
        copies: Int = currentSettings().copies
    ): Result<Unit> = printBytes(receiptBytes(receipt), copies.coerceIn(1, 3))

    suspend fun printTestSlip(shopName: String): Result<Unit> = printBytes(testBytes(shopName), 1)

    /**
     * Concurrent jobs wait on the mutex; every early return leaves through withLock, which
     * releases it.
     */
    private suspend fun printBytes(bytes: ByteArray, copies: Int): Result<Unit> = queue.withLock {
        val config = currentSettings()
        // Reset under the lock so a cancel aimed at an earlier job does not stop this one.
        cancelled = false
        if (!config.isConfigured) {
            return Result.failure(IllegalStateException("No printer is configured"))
        }
        // An address the adapter rejects throws, and runCatching turns that into the
        // unavailable-printer failure instead of a crash.
        val device = runCatching { adapter?.getRemoteDevice(config.deviceAddress) }.getOrNull()
            ?: return Result.failure(IllegalStateException("The configured printer is unavailable"))

        var failure: Throwable? = null
        // A failed first attempt closes its socket, waits 300 ms and retries once on a new socket;
        // the last error decides the message.
        repeat(2) { attempt ->
            if (cancelled) return Result.failure(IllegalStateException("Printing was cancelled"))
            // A cancel during the first attempt makes it fail, and the cancelled check then
            // returns before a second socket is made.
            var socket: BluetoothSocket? = null
            try {
                runCatching { adapter?.cancelDiscovery() }
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // A non-null val, so the worker lambdas capture this attempt's socket rather than
                // the mutable var.
                val writeSocket = socket
                // Published before connect so a cancel during a slow connect can close it.
                runningSocket = writeSocket
                withTimeout(CONNECT_TIMEOUT_MS) {
                    runBlockingSocketTask(writeSocket) { writeSocket.connect() }
                }
                // One timeout covers all copies, so three copies share 20 seconds.
                withTimeout(PRINT_TIMEOUT_MS) {
                    runBlockingSocketTask(writeSocket) {
                        repeat(copies) {
                            writeSocket.outputStream.write(bytes)
                            writeSocket.outputStream.flush()
                        }
                    }
                }
                writeSocket.close()
                runningSocket = null
                return Result.success(Unit)
            } catch (error: Throwable) {
                // Timeout expiry arrives as TimeoutCancellationException, a CancellationException
                // subtype; it counts as a failed attempt, while a real cancellation of the caller
                // is rethrown.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                failure = error
                runCatching { socket?.close() }
                runningSocket = null
                if (attempt == 0) delay(300)
            }
        }
        return Result.failure(IllegalStateException(readableError(failure)))
    }

    /**
     * Runs a blocking socket call on a new thread and suspends until it ends, so withTimeout can
     * give up on connect or write. On cancellation the socket is closed and the thread
     * interrupted; the thread's later result is dropped because the continuation is no longer
     * active.
     */
    private suspend fun runBlockingSocketTask(
        socket: BluetoothSocket,
        task: () -> Unit
    ) = suspendCancellableCoroutine { continuation ->
        val worker = Thread(
            {
                try {
                    if (continuation.isActive) {
                        task()
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                } catch (error: Throwable) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            },
            "zentora-bluetooth-print"
        )
        // Closing the socket unblocks a worker stuck in connect() or write().
        continuation.invokeOnCancellation {
            runCatching { socket.close() }
            worker.interrupt()
        }
        worker.start()
    }

    /**
     * Lays out one copy for 32 columns: centered bold shop name, details, each item as wrapped
     * name, quantity line and right-aligned total, then a large total, payment and optional tax
     * lines.
     */
    private fun receiptBytes(receipt: ReceiptData): ByteArray {
        val output = ByteArrayOutputStream()
        fun line(value: String = "") {
            output.write(text(value))
            output.write(LF)
        }
        output.write(ESC_INIT)
        output.write(ALIGN_CENTER)
        output.write(BOLD_ON)
        wrap(receipt.shopName, 32).forEach { line(it) }
        output.write(BOLD_OFF)
        line("SALE RECEIPT")
        output.write(ALIGN_LEFT)
        line(divider())
        line("Receipt: ${receipt.receiptNumber}")
        line(dateTime(receipt.createdAt))
        receipt.clientName?.let { line("Client: $it") }
        line("Cashier: ${receipt.cashierName}")
        line("Payment: ${receipt.paymentMethod.uppercase(Locale.US)}")
        line(divider())
        receipt.lines.forEach { item ->
            val total = "%.2f".format(Locale.US, item.lineTotal)
            // For a total of "12.50", names wrap at 31 - 5 = 26 columns.
            wrap(item.name, 31 - total.length).forEach { line(it) }
            // 2.0 prints as "2" and 1.5 as "1.500".
            val quantity = if (item.quantity % 1.0 == 0.0) item.quantity.toInt().toString() else "%.3f".format(Locale.US, item.quantity)
            line("  $quantity x ${MoneyText.price(item.unitPrice)}")
            // "$12.50" is 6 characters, so rightAligned puts 26 spaces before it.
            line(rightAligned("", "$$total", 32))
        }
        line(divider())
        output.write(ALIGN_CENTER)
        output.write(BOLD_ON)
        output.write(DOUBLE_ON)
        line("TOTAL")
        line(MoneyText.price(receipt.total))
        output.write(DOUBLE_OFF)
        output.write(BOLD_OFF)
        output.write(ALIGN_LEFT)
        line("Amount paid: ${MoneyText.price(receipt.amountPaid)}")
        // Change is printed only for cash payments, matched case-insensitively.
        if (receipt.paymentMethod.equals("cash", ignoreCase = true)) {
            line("Change: ${MoneyText.price(receipt.changeGiven)}")
        }
        receipt.tax?.let { tax ->
            line(divider())
            line("TIN: ${tax.tinNumber}")
            line("VAT: ${tax.vatNumber}")
            line("VAT BREAKDOWN")
            tax.vatBreakdown.forEach { vat ->
                line("${"%.2f".format(Locale.US, vat.rate)}% VAT: ${MoneyText.price(vat.vatAmount)}")
            }
        }
        output.write(ALIGN_CENTER)
        line("Thank you for your business!")
        line()
        line()
        return output.toByteArray()
    }

    /**
     * Exercises each alignment and bold; the 32-digit row shows whether the printer's width
     * matches the 32 columns the receipt assumes.
     */
    private fun testBytes(shopName: String): ByteArray {
        val output = ByteArrayOutputStream()
        fun line(value: String = "") {
            output.write(text(value))
            output.write(LF)
        }
        output.write(ESC_INIT)
        output.write(ALIGN_CENTER)
        output.write(BOLD_ON)
        line(shopName.take(32))
        output.write(BOLD_OFF)
        line(dateTime(System.currentTimeMillis()))
        output.write(ALIGN_LEFT)
        line("Left aligned")
        output.write(ALIGN_CENTER)
        line("Centered")
        output.write(ALIGN_RIGHT)
        line("Right aligned")
        output.write(ALIGN_LEFT)
        line("12345678901234567890123456789012")
        output.write(BOLD_ON)
        // Written without a line feed so bold ends before the following line() closes the line.
        output.write(text("Printer OK"))
        output.write(BOLD_OFF)
        line()
        line()
        line()
        return output.toByteArray()
    }

    /**
     * Packs cleaned words greedily into lines of at most max characters and cuts longer words into
     * max-sized pieces. wrap("Fresh Apple Juice", 10) gives "Fresh", "Apple", "Juice", since 5 + 5
     * + 1 = 11 exceeds 10. A 12-letter word with max 5 gives two full lines and leaves 2 letters
     * to start the next. Text with no words returns one empty line.
     */
    private fun wrap(value: String, max: Int): List<String> {
        val words = printable(value).split(Regex("\\s+")).filter(String::isNotBlank)
        val lines = mutableListOf<String>()
        var current = ""
        words.forEach { initialWord ->
            var word = initialWord
            // The +1 is the joining space.
            if (current.isNotEmpty() && current.length + word.length + 1 > max) {
                lines += current
                current = ""
            }
            while (word.length > max) {
                if (current.isNotEmpty()) {
                    lines += current
                    current = ""
                }
                lines += word.take(max)
                word = word.drop(max)
            }
            current = listOf(current, word).filter(String::isNotEmpty).joinToString(" ")
        }
        if (current.isNotEmpty()) lines += current
        return lines.ifEmpty { listOf("") }
    }

    private fun divider(): String = "-".repeat(32)

    private fun rightAligned(left: String, right: String, width: Int): String {
        // When both sides already fill the width, the single space makes the line run over it.
        val gap = (width - left.length - right.length).coerceAtLeast(1)
        return left + " ".repeat(gap) + right
    }

    private fun text(value: String): ByteArray = printable(value).toByteArray(PRINT_CHARSET)

    // Keeps printable ASCII and line breaks; everything else becomes '?'.
    private fun printable(value: String): String = value.map { character ->
        val code = character.code
        // Each UTF-16 char is checked alone, so a character outside the basic plane becomes "??".
        if (code in 0x20..0x7E || character == '\n') character else '?'
    }.joinToString("")

    /**
     * English month abbreviation, 24-hour clock, device default time zone.
     */
    private fun dateTime(millis: Long): String =
        SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(Date(millis))

    /**
     * A null error, or one with a blank message, gets the generic message.
     */
    private fun readableError(error: Throwable?): String = when (error) {
        is SecurityException -> "Bluetooth permission was denied. Allow Nearby devices permission in Settings."
        is IOException -> "Could not connect or print. Check that the printer is on and in range."
        else -> error?.localizedMessage?.takeIf(String::isNotBlank)
            ?: "Printer connection failed. Check that it is on and paired."
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val CONNECT_TIMEOUT_MS = 18_000L
        private const val PRINT_TIMEOUT_MS = 20_000L
        /**
         * Falls back to US-ASCII when the runtime lacks this charset.
         */
        private val PRINT_CHARSET: Charset = runCatching { Charset.forName("IBM00858") }
            .getOrDefault(Charsets.US_ASCII)
        private val ESC_INIT = byteArrayOf(0x1B, 0x40)
        private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
        private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
        private val ALIGN_RIGHT = byteArrayOf(0x1B, 0x61, 0x02)
        private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
        private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
        private val DOUBLE_ON = byteArrayOf(0x1D, 0x21, 0x11)
        private val DOUBLE_OFF = byteArrayOf(0x1D, 0x21, 0x00)
        private val LF = byteArrayOf(0x0A)
    }
}
