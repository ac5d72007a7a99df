/*
 * Holds a receipt's tax identifiers together with its per-rate VAT amounts.
 */
package com.nordetix.pos.data.receipt

data class ReceiptTaxInfo(
    val tinNumber: String,
    val vatNumber: String,
    val vatBreakdown: List<VatBreakdown>
)
