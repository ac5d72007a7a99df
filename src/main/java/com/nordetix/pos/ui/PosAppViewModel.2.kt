package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordetix.pos.PosApplication
import com.nordetix.pos.data.SessionStore
import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.data.local.entity.Expense
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.UserRole
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PosAppViewModel(app: Application) : AndroidViewModel(app) {
    val c = (app as PosApplication).container
    val session = SessionStore(app)
    private val storeIdFlow = MutableStateFlow(session.storeId)
    val loggedIn = MutableStateFlow(false)
    val authBusy = MutableStateFlow(false)
    val phoneOtpPending = MutableStateFlow(false)
    val authError = MutableStateFlow<String?>(null)
    val toast = MutableStateFlow<String?>(null)

    val sales = MutableStateFlow<List<Sale>>(emptyList())
    val saleItems = MutableStateFlow<List<SaleItem>>(emptyList())
    val movements = MutableStateFlow<List<StockMovement>>(emptyList())
    val expenses = MutableStateFlow<List<Expense>>(emptyList())
    val staff = MutableStateFlow<List<Profile>>(emptyList())
    val purchases = MutableStateFlow<List<Purchase>>(emptyList())
    private fun lockExpiredAccount(message: String = "Your 14-day free trial has ended. Pay $2 for a monthly subscription to restore access.") {
        // Drops the session and signs out with the expired-access message.
        session.clear(); storeIdFlow.value = null; loggedIn.value = false; authError.value = message
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    val products: StateFlow<List<Product>> = storeIdFlow.flatMapLatest { id ->
        if (id != null) {
            c.db.productDao().observe(id)
        } else {
            flowOf(emptyList())
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val clients: StateFlow<List<CreditClient>> = storeIdFlow.flatMapLatest { id ->
        if (id != null) {
            c.db.clientDao().observe(id)
        } else {
            flowOf(emptyList())
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun login(email: String, password: String) {
        viewModelScope.launch {
            authBusy.value = true; phoneOtpPending.value = false; authError.value = null
            try {
                val signed = c.authRemote.signIn(email, password)
                val profile = c.authRemote.profile(signed.accessToken, signed.userId)
                if (profile == null || !profile.isActive) { authError.value = "Account is not active. Contact the shop administrator."; return@launch }
                // Cache the store's profiles locally; trial and subscription
                // dates are taken from the store admin's row.
                val profiles = c.authRemote.storeProfiles(signed.accessToken, profile.storeId)
                val dao = c.db.profileDao()
                dao.upsertAll(profiles)
                if (profiles.none { it.id == profile.id }) dao.upsert(profile)
                val now = System.currentTimeMillis()
                val adminRow = (if (profile.role == UserRole.ADMIN) profile else dao.storeAdmin(profile.storeId)) ?: profile
                val admin = if (adminRow.trialStartedAt == 0L) adminRow.copy(trialStartedAt = now).also { dao.upsert(it) } else adminRow
                // 14-day trial
                val trialLeft = now < admin.trialStartedAt + 14 * 86_400_000L
                val subLeft = now < admin.subscriptionUntil
                if (trialLeft || subLeft) {
                    // Trial or subscription still running: save the session
                    // with the admin's subscription date on the login profile.
                    session.save(profile.copy(subscriptionUntil = admin.subscriptionUntil), signed.accessToken, signed.refreshToken)
                    storeIdFlow.value = admin.storeId
                    runCatching {
                        c.cloudBackup.restoreAndPublish(profile, signed.accessToken)
                        c.syncManager.syncAll()
                    }.onFailure { toast.value = "Signed in, but cloud restore/sync failed: ${it.message}" }
                    loggedIn.value = true
                    refreshHome()
                } else {
                    // Trial over and subscription lapsed: look up a
                    // subscription by the admin's phone number.
                    try {
                        val phoneExpiry = c.subscriptionRemote.expiryForPhone(admin.mobile)
                        // Record the phone subscription on the admin row.
                        val withSub = admin.copy(subscriptionUntil = phoneExpiry ?: 0L)
                        dao.upsert(withSub)
                        if (now >= withSub.subscriptionUntil) {
                            // No active phone subscription either.
                            authError.value = "Your 14-day free trial has ended. Pay $2 for a monthly subscription to restore access."
                            return@launch
                        }
                        session.save(profile.copy(subscriptionUntil = withSub.subscriptionUntil), signed.accessToken, signed.refreshToken)
                        storeIdFlow.value = withSub.storeId
                        runCatching {
                            c.cloudBackup.restoreAndPublish(profile, signed.accessToken)
                            c.syncManager.syncAll()
                        }.onFailure { toast.value = "Signed in, but cloud restore/sync failed: ${it.message}" }
                        loggedIn.value = true
                        refreshHome()
                    } catch (e: Exception) {
                        authError.value = "Could not check your subscription. Check your connection and try again. " + (e.message ?: "")
                    }
                }
            } catch (e: Exception) {
                authError.value = e.message ?: "Sign in failed. Check your connection and account details."
            } finally {
                authBusy.value = false
            }
        }
    }

    companion object
}
