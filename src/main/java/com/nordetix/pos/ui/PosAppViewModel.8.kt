package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.local.entity.Product
import kotlinx.coroutines.launch

class PosAppViewModel(application: Application) : AndroidViewModel(application) {

    val cart = kotlinx.coroutines.flow.MutableStateFlow<List<CartLine>>(emptyList())
    private val pendingProduct = kotlinx.coroutines.flow.MutableStateFlow<Product?>(null)
    private val search = kotlinx.coroutines.flow.MutableStateFlow("")
    val toast = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    fun addToCart(product: Product, qty: Double) {
        if (qty <= 0) return
        val current = cart.value.firstOrNull { it.product.id == product.id }
        val already = current?.quantity ?: 0.0
        // Counts what is already in the cart, so with 3 in the cart and stock of 5, adding 3 is
        // refused.
        if (already + qty > product.quantity) {
            toast.value = "Not enough stock"
            return
        }
        cart.value = if (current == null) cart.value + CartLine(product, qty)
        else cart.value.map { if (it.product.id == product.id) it.copy(quantity = it.quantity + qty) else it }
        pendingProduct.value = null
        search.value = ""
    }

    fun changeQty(productId: String, delta: Double) {
        val line = cart.value.firstOrNull { it.product.id == productId } ?: return
        val next = line.quantity + delta
        cart.value = when {
            // Dropping to zero or below removes the line instead of keeping a zero quantity.
            next <= 0 -> cart.value.filter { it.product.id != productId }
            // Over-stock leaves the cart as it was and only raises the toast.
            next > line.product.quantity -> { toast.value = "Not enough stock"; cart.value }
            else -> cart.value.map { if (it.product.id == productId) it.copy(quantity = next) else it }
        }
    }

    fun clearCart() {
        cart.value = emptyList()
        pendingProduct.value = null
    }

    fun checkout(
        method: String,
        amountReceived: Double? = null,
        clientId: String? = null,
        onSuccess: (saleId: String) -> Unit = {}
    ) {
        viewModelScope.launch {
            // Without a signed-in store and user, checkout does nothing and shows no message.
            val storeId = session.storeId ?: return@launch
            val userId = session.userId ?: return@launch
            if (clientId != null) {
                val client = c.db.creditClientDao().getById(clientId)
                // The client must exist, be active and belong to the current store.
                if (client == null || !client.isActive || client.storeId != storeId) {
                    toast.value = "Select an active client from this shop"
                    return@launch
                }
            }
            val lines = cart.value
            if (lines.isEmpty()) return@launch

            val settings = c.db.zimraSettingsDao().get(storeId)?.takeIf { it.enabled }
            val taxCodes = c.db.productTaxCodeDao().forStore(storeId).associate { it.id to it.vatRate }
            // Rate precedence is the product's tax code, then the store default, then zero; a tax
            // code id missing from this store's codes falls back to the store default.
            fun rateFor(p: Product) =
                p.taxCodeId?.let { taxCodes[it] } ?: settings?.vatRate ?: 0.0

            // With settings missing or disabled, line totals are used unchanged and no VAT is
            // applied.
            val total = lines.sumOf { line ->
                if (settings == null) line.lineTotal
                else VatCalculator.amountDue(line.lineTotal, rateFor(line.product), settings.pricesIncludeVat)
            }
            val method1 = method
            // Credit sales receive nothing up front.
            val received = when (method1) {
                "credit" -> 0.0
                "cash" -> amountReceived ?: total
                else -> total
            }
            if (received < total && method1 != "credit") {
                toast.value = "Amount received is short"
                return@launch
            }

            val saleId = AppContainer.uuid()
            val now = System.currentTimeMillis()
            c.db.withTransaction {
                recordSale(saleId, storeId, userId, total, method1, clientId, now, received, lines, settings, taxCodes)
            }
            if (method1 == "credit" && clientId != null) {
                c.db.creditClientDao().adjustBalance(clientId, total)
            }
            cart.value = emptyList()
            payOpen.value = false
            toast.value = "Sale recorded · ${Money.format(total)}"
            refreshHome()
            onSuccess(saleId)
        }
    }

    companion object
}
