/*
 * Pairs one VAT rate with the VAT amount charged at that rate.
 */
package com.nordetix.pos.data.receipt

data class VatBreakdown(
    val rate: Double,
    val vatAmount: Double
)
