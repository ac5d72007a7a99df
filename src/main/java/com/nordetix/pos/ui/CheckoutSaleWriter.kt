/*
 * Writes a completed sale to the local database. It stores the Sale row, one SaleItem per cart
 * line with its VAT figures, and for each line a stock decrement plus a "sale" stock movement.
 * Every row shares the caller's timestamp, and the items and movements carry the caller's sale and
 * store ids.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.ZimraSettings

private class CheckoutSaleWriter(
    private val saleId: String,
    private val storeId: String,
    private val cashierId: String,
    private val total: Double,
    private val method: String,
    private val clientId: String?,
    private val now: Long,
    private val paid: Double,
    private val lines: List<CartLine>,
    private val zimra: ZimraSettings?,
    private val rates: Map<String, Double>,
    private val model: PosAppViewModel,
) {
    suspend operator fun invoke() {
        // Change is only given for cash. Paying 20.0 on a total of 17.5 gives 2.5, an underpayment
        // is clamped to 0.0, and other methods record 0.0.
        model.c.db.saleDao().insertSale(Sale(saleId, storeId, cashierId, model.session.fullName, total, method, clientId, now, false, amountPaid = paid, changeGiven = if (method == "cash") (paid - total).coerceAtLeast(0.0) else 0.0))
        // Each line's VAT comes from VatCalculator using the rate picked by rateFor. Without ZIMRA
        // settings, vat and rate are 0.0 and the line is marked VAT-inclusive.
        model.c.db.saleDao().insertItems(lines.map { line ->
            SaleItem(AppContainer.uuid(), saleId, line.product.id, line.product.name, line.quantity, line.product.price,
                     line.lineTotal, vatAmount = zimra?.let { VatCalculator.vat(line.lineTotal, rateFor(rates, it, line), it.pricesIncludeVat) } ?: 0.0, vatRate = zimra?.let { rateFor(rates, it, line) } ?: 0.0, taxCodeId = line.product.taxCodeId, vatInclusive = zimra?.pricesIncludeVat ?: true)
        })
        lines.forEach {
            // Quantities are negated, so selling 3 lowers stock by 3 and logs a movement of -3.
            model.c.db.productDao().adjustQuantity(it.product.id, -it.quantity, now)
            model.c.db.stockMovementDao().insert(StockMovement(AppContainer.uuid(), it.product.id, -it.quantity, "sale", cashierId, now, false, storeId))
        }
    }
}

// The product's tax code rate, else the store's default rate (the same order as checkout's).
private fun rateFor(rates: Map<String, Double>, zimra: ZimraSettings, line: CartLine): Double =
    line.product.taxCodeId?.let { rates[it] } ?: zimra.vatRate

internal suspend fun PosAppViewModel.recordSale(
    saleId: String, storeId: String, cashierId: String, total: Double, method: String, clientId: String?,
    now: Long, paid: Double, lines: List<CartLine>, zimra: ZimraSettings?, rates: Map<String, Double>,
) = CheckoutSaleWriter(saleId, storeId, cashierId, total, method, clientId, now, paid, lines, zimra, rates, this)()
