package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordetix.pos.data.local.entity.Profile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PosAppViewModel(app: Application) : AndroidViewModel(app) {
    // Serialises the cloud restore and the remote sync.
    private val cloudSyncMutex = Mutex()
    val toast = MutableStateFlow("Ready")

    val homeCash = MutableStateFlow(0.0)
    val homeCredit = MutableStateFlow(0.0)
    val staff = MutableStateFlow<List<Profile>>(emptyList())

    companion object

    // Reloads the home figures from the local store, then runs the cloud sync
    // under the mutex and reports any failure through the toast.
    fun refreshHome() {
        refreshFiscalSettings()
        viewModelScope.launch {
            val storeId = session.storeId ?: return@launch
            val start = startOfToday()
            // The window spans 86,400,000 ms (24 hours) from the start of today.
            val allSales = c.db.saleDao().salesInRange(storeId, start, start + 86_400_000L)
            // Admins see every sale in the store; other users see only the sales they rang up.
            val todaySales = if (session.isAdmin()) {
                allSales
            } else {
                allSales.filter { it.cashierId == session.userId }
            }
            // Any payment method other than "credit" counts toward cash.
            homeCash.value = todaySales.filter { it.paymentMethod != "credit" }.sumOf { it.total }
            homeCredit.value = todaySales.filter { it.paymentMethod == "credit" }.sumOf { it.total }
            homeCount.value = todaySales.count()
            pendingSync.value = c.db.saleDao().unsyncedCount() + c.db.productDao().getUnsyncedProducts().size
            sales.value = c.db.saleDao().salesForStore(storeId)
            // The item query is skipped when there are no sales, so it never gets an empty id
            // list.
            saleItems.value = if (sales.value.isEmpty()) {
                emptyList()
            } else {
                c.db.saleDao().itemsForSales(sales.value.map { it.id })
            }
            movements.value = c.db.stockMovementDao().all()
            expenses.value = if (session.isAdmin()) c.db.expenseDao().forStore(storeId) else emptyList()
            staff.value = if (session.isAdmin()) c.db.profileDao().staff(storeId) else emptyList()
            // Without a token, only the local figures refresh and the cloud steps are skipped.
            if (session.accessToken.isNullOrBlank()) return@launch
            cloudSyncMutex.withLock {
                runCatching {
                    // A null result keeps the current session token.
                    c.authRemote.validAccessToken(session)?.let { session.accessToken = it }
                    c.syncManager.syncAll()
                    // Non-admins, or a missing userId, skip the restore without raising an error.
                    val me = if (session.isAdmin()) c.db.profileDao().getById(session.userId ?: return@runCatching Unit) else null
                    val accessToken = session.accessToken
                    if (accessToken != null && me != null) c.cloudBackup.restoreAndPublish(me, accessToken)
                }.onFailure { error ->
                    toast.value = "Cloud sync will retry: ${error.message ?: error.javaClass.simpleName}"
                }
            }
        }
    }

}
