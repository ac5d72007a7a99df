package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.local.entity.AuditEvent
import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.data.local.entity.Expense
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.StockType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosAppViewModel(application: Application) : AndroidViewModel(application) {
    val toast = MutableStateFlow<String?>(null)
    private val search = MutableStateFlow("")
    val purchases = MutableStateFlow<List<Purchase>>(emptyList())

    fun restock(product: Product, quantity: Double, costPrice: Double, supplier: String, note: String) {
        if (!session.isAdmin) {
            toast.value = "Admin access required"
            return
        }
        // Zero cost is accepted, but quantity must be above zero.
        if (quantity <= 0 || costPrice < 0) {
            toast.value = "Enter a valid quantity and cost"
            return
        }

        viewModelScope.launch {
            // Without a store or user the coroutine ends with no toast and nothing written.
            val storeId = session.storeId ?: return@launch
            val userId = session.userId ?: return@launch
            val now = System.currentTimeMillis()
            // Raising stock and writing the movement, purchase and audit rows all commit together
            // or not at all, so stock never rises without its matching records.
            c.db.withTransaction {
                // New stock is the passed product's stock plus the quantity, e.g. 12.0 + 8.0 =
                // 20.0.
                c.db.productDao().upsert(product.copy(stock = product.stock + quantity))
                c.db.stockDao().insert(
                    StockMovement(
                        id = AppContainer.uuid(),
                        storeId = storeId,
                        productId = product.id,
                        type = "RESTOCK",
                        quantity = quantity,
                        unitCost = costPrice,
                        vendor = supplier.ifBlank { null },
                        reference = note.ifBlank { null },
                        createdAt = now,
                        createdByUserId = userId,
                    ),
                )
                c.db.purchaseDao().insert(
                    Purchase(
                        id = AppContainer.uuid(),
                        storeId = storeId,
                        productId = product.id,
                        productNameSnapshot = product.name,
                        quantity = quantity,
                        unitCostUsd = costPrice,
                        vendor = supplier.ifBlank { null },
                        reference = note.ifBlank { null },
                        note = "Stock received",
                        createdAt = now,
                        createdByUserId = userId,
                    ),
                )
                c.db.auditDao().insert(
                    AuditEvent(
                        id = AppContainer.uuid(),
                        storeId = storeId,
                        actorUserId = userId,
                        eventType = "PURCHASE_RECORDED",
                        metadata = "${product.name}:$quantity",
                        createdAt = now,
                    ),
                )
            }
            // Runs only after the transaction has committed, so the reloaded list includes the new
            // purchase.
            refreshPurchases()
            toast.value = "Restock saved"
        }
    }

    fun refreshPurchases() {
        if (!session.isAdmin) {
            // Non-admins get an empty list rather than the previous purchases.
            purchases.value = emptyList()
            return
        }
        viewModelScope.launch {
            val storeId = session.storeId ?: return@launch
            purchases.value = c.db.purchaseDao().forStore(storeId)
        }
    }

    fun addClient(first: String, last: String, phone: String) {
        if (!session.isAdmin) {
            toast.value = "Admin access required"
            return
        }
        viewModelScope.launch {
            val storeId = session.storeId ?: return@launch
            c.db.creditClientDao().upsert(
                CreditClient(
                    id = AppContainer.uuid(),
                    storeId = storeId,
                    firstName = first.trim(),
                    lastName = last.trim(),
                    phone = phone.trim(),
                ),
            )
            toast.value = "Client added"
        }
    }

    fun receivePayment(client: CreditClient, amount: Double) {
        if (!session.isAdmin) {
            toast.value = "Admin access required"
            return
        }
        viewModelScope.launch {
            applyPayment(amount, client)
        }
    }

    fun addExpense(category: String, amount: Double, note: String) {
        if (!session.isAdmin) {
            toast.value = "Admin access required"
            return
        }
        viewModelScope.launch {
            c.db.expenseDao().insert(
                Expense(
                    id = AppContainer.uuid(),
                    storeId = session.storeId ?: return@launch,
                    category = category,
                    amountUsd = amount,
                    note = note,
                    createdAt = System.currentTimeMillis(),
                ),
            )
            toast.value = "Expense saved"
            refreshHome()
        }
    }

    fun addStaff(name: String, email: String, mobile: String, password: String, admin: Boolean) {
        if (!session.isAdmin) {
            toast.value = "Admin access required"
            return
        }
        viewModelScope.launch {
            createStaff(name, email, mobile, password, admin)
        }
    }

    fun loadStarterCatalog() {
        viewModelScope.launch {
            val storeId = session.storeId ?: return@launch
            // Checked inside the coroutine, after the store lookup, so a session without a store
            // gets no admin message.
            if (!session.isAdmin) { toast.value = "Admin access required"; return@launch }
            // Loading is refused if a search with an empty query returns any product.
            if (c.db.productDao().search(storeId, "").isNotEmpty()) {
                toast.value = "Starter products are only available for an empty catalog"
                return@launch
            }
            val now = System.currentTimeMillis()
            // Each starter product gets 20 units, a reorder level of 5 and a source price of 75%
            // of retail, e.g. 2.50 gives 1.875. The upserts are not in one transaction, so a
            // failure part-way leaves earlier products saved.
            listOf(
                Triple("Coca-Cola 2L", "Drinks", 2.50),
                Triple("Coca-Cola 500ml", "Drinks", 0.80),
                Triple("Fanta Orange 2L", "Drinks", 2.50),
                Triple("Sprite 500ml", "Drinks", 0.80),
                Triple("Mazoe Orange Crush 2L", "Drinks", 3.50),
                Triple("Maputi", "Snacks", 0.50),
                Triple("Potato Chips", "Snacks", 1.20),
                Triple("NikNaks", "Snacks", 0.70),
                Triple("Bread", "Snacks", 1.50),
                Triple("Lunch Bar", "Sweets", 0.90),
                Triple("Chappies", "Sweets", 0.20),
                Triple("Cooking Oil 2L", "Groceries", 4.80),
                Triple("Sugar 2kg", "Groceries", 2.40),
                Triple("Mealie Meal 10kg", "Groceries", 8.50),
                Triple("Bath Soap", "Toiletries", 0.80),
            ).forEach { (name, category, retail) ->
                c.db.productDao().upsert(Product(
                    id = AppContainer.uuid(),
                    storeId = storeId,
                    name = name,
                    category = category,
                    retailPriceUsd = retail,
                    sourcePriceUsd = retail * 0.75,
                    stockType = StockType.UNIT,
                    stock = 20.0,
                    reorderLevel = 5.0,
                    createdAt = now,
                ))
            }
            toast.value = "Starter catalog loaded"
        }
    }

    /**
     * Any failure becomes a retry message instead of propagating. The home refresh runs in either
     * case.
     */
    suspend fun syncNow() {
        try {
            // The session token is replaced only when a non-null token comes back.
            c.authRemote.validAccessToken(session)?.let { session.accessToken = it }
            c.syncManager.syncAll()
            // Set only when syncAll returns normally.
            session.lastSyncAt = System.currentTimeMillis()
            toast.value = "Cloud sync complete"
        } catch (error: Throwable) {
            toast.value = "Cloud sync will retry: ${error.message ?: error.javaClass.simpleName}"
        }
        refreshHome()
    }

    companion object
}
