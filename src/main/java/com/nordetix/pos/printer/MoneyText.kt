/*
 * Formats amounts as dollar text, with Locale.US keeping a dot separator, so 3.5 becomes $3.50.
 */
package com.nordetix.pos.printer

import java.util.Locale

internal object MoneyText {
    fun price(value: Double): String = String.format(Locale.US, "$%.2f", value)

}
