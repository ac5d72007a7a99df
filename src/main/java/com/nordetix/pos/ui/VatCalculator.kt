/*
 * Computes VAT and the total due using BigDecimal, rounding half up to two decimals.
 */
package com.nordetix.pos.ui

import java.math.BigDecimal
import java.math.RoundingMode

object VatCalculator {
    private val hundred = BigDecimal("100")

    fun vat(amount: Double, rate: Double, pricesIncludeVat: Boolean): Double {
        // Zero or negative amounts or rates yield no VAT.
        if (amount <= 0.0 || rate <= 0.0) return 0.0
        val amountValue = BigDecimal.valueOf(amount)
        val rateValue = BigDecimal.valueOf(rate)
        // Gross prices hold the VAT already, so it is extracted over (100 + rate).
        val divisor = if (pricesIncludeVat) hundred.add(rateValue) else hundred
        // E.g. 119 gross at 19% gives 119 × 19 / 119 = 19.00.
        return amountValue.multiply(rateValue).divide(divisor, 2, RoundingMode.HALF_UP).toDouble()
    }

    fun amountDue(netOrGross: Double, rate: Double, pricesIncludeVat: Boolean): Double {
        val vat = vat(netOrGross, rate, pricesIncludeVat)
        // Gross amounts are already what is due, while net amounts add the rounded VAT, e.g. 100
        // net at 19% gives 119.00.
        return if (pricesIncludeVat) {
            netOrGross
        } else {
            BigDecimal.valueOf(netOrGross).add(BigDecimal.valueOf(vat)).setScale(2, RoundingMode.HALF_UP).toDouble()
        }
    }
}
