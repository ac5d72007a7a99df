package com.nordetix.pos.data.receipt

/** Data needed to build a receipt. */
data class ReceiptData(
    val shopName: String,
    val receiptNumber: String,
    val createdAt: Long,
    val cashierName: String,
    val paymentMethod: String,
    val lines: List<ReceiptLine>,
    val total: Double,
    val amountPaid: Double,
    val changeGiven: Double,
    val tax: ReceiptTaxInfo? = null,
    val clientName: String? = null
)
