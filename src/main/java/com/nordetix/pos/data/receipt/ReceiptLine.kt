/*
 * One receipt line, carrying its own VAT amount and rate beside its totals.
 */
package com.nordetix.pos.data.receipt

data class ReceiptLine(
    val productId: String,
    val name: String,
    val quantity: Double,
    val unitPrice: Double,
    val lineTotal: Double,
    val vatAmount: Double,
    val vatRate: Double
)
