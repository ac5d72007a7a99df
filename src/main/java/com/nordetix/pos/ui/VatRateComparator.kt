/*
 * Orders VAT breakdown entries by ascending rate.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.receipt.VatBreakdown

private class VatRateComparator : Comparator<VatBreakdown> {
    override fun compare(a: VatBreakdown, b: VatBreakdown): Int =
        compareValues(a.rate, b.rate)
}
