package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.nordetix.pos.data.receipt.ReceiptData
import com.nordetix.pos.data.receipt.ReceiptLine
import com.nordetix.pos.data.receipt.ReceiptTaxInfo
import com.nordetix.pos.data.receipt.VatBreakdown

class PosAppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Returns null when the sale is missing or the session user may not view it.
     */
    suspend fun loadReceipt(saleId: String): ReceiptData? {
        val sale = c.db.saleDao().getSale(saleId) ?: return null
        // Receipt access: a non-admin may only view their own sales;
        // admins may view any sale.
        if (!session.isAdmin && sale.cashierId != session.userId) return null
        val items = c.db.saleDao().getItemsForSale(saleId)
        val cfg = c.db.zimraSettingsDao().get(sale.storeId)
            ?.takeIf { it.enabled }
        // Tax details print only when the store has tax settings and they are enabled. The
        // breakdown has one entry per distinct VAT rate, in ascending order.
        val taxInfo = cfg?.let { cfgVal ->
            val breakdown = items.groupBy { it.vatRate }
                .map { (rate, its) -> VatBreakdown(rate, its.sumOf { it.vatAmount }) }
                .sortedBy { it.rate }
            ReceiptTaxInfo(
                tinNumber = cfgVal.tinNumber,
                vatNumber = cfgVal.vatNumber,
                vatBreakdown = breakdown,
            )
        }
        // A non-credit sale with no recorded amount paid shows the total as paid.
        val paid = if (sale.amountPaid == 0.0 && sale.paymentMethod != "credit") sale.total
                   else sale.amountPaid
        // Null when the sale has no client or the client record is gone.
        val clientLabel = sale.clientId?.let { id ->
            c.db.creditClientDao().getById(id)?.let { "${it.firstName} ${it.lastName}".trim() }
        }
        return ReceiptData(
            storeName = session.shopName,
            saleNumber = sale.id.takeLast(8).uppercase(),
            createdAtMillis = sale.createdAt,
            cashierName = sale.cashierName.ifBlank { "Cashier" },
            paymentMethod = sale.paymentMethod,
            clientName = clientLabel,
            lines = items.map {
                ReceiptLine(
                    productId = it.productId,
                    name = it.productName,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice,
                    subtotal = if (it.vatInclusive) it.subtotal else it.subtotal + it.vatAmount,
                    vatAmount = it.vatAmount,
                    vatRate = it.vatRate
                )
            },
            total = sale.total,
            amountPaid = paid,
            change = if (sale.paymentMethod == "cash") sale.changeGiven else 0.0,
            taxInfo = taxInfo
        )
    }

}
