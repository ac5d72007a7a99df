package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordetix.pos.NtekPosApp
import com.nordetix.pos.data.AppContainer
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
import com.nordetix.pos.data.local.entity.ZimraSettings
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Holds the session and subscription checks run at startup and in the
// background, the state flows that the screens read, and the product and
// client lists.
// Used here, declared elsewhere in this class:
//   private fun lockExpiredAccount(message: String? = null)
//   fun logout()
//   fun refreshHome()
class PosAppViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<NtekPosApp>()
    val c: AppContainer get() = app.container
    val session: SessionStore get() = c.session

    private val cloudSyncMutex = Mutex()

    val toast = MutableStateFlow<String?>(null)
    val loggedIn = MutableStateFlow(session.isLoggedIn)
    val authError = MutableStateFlow<String?>(null)
    val authBusy = MutableStateFlow(false)
    val phoneOtpPending = MutableStateFlow(false)

    val cart = MutableStateFlow<List<CartLine>>(emptyList())
    val pendingProduct = MutableStateFlow<Product?>(null)
    val search = MutableStateFlow("")
    val payOpen = MutableStateFlow(false)
    val homeCash = MutableStateFlow(0.0)
    val homeCredit = MutableStateFlow(0.0)
    val homeCount = MutableStateFlow(0)
    val pendingSync = MutableStateFlow(0)
    val fiscalSettings = MutableStateFlow<ZimraSettings?>(null)
    val taxRates = MutableStateFlow<Map<String, Double>>(emptyMap())
    val fiscalSettingsLoaded = MutableStateFlow(false)

    private val sales = MutableStateFlow<List<Sale>>(emptyList())
    private val saleItems = MutableStateFlow<List<SaleItem>>(emptyList())
    private val movements = MutableStateFlow<List<StockMovement>>(emptyList())
    private val expenses = MutableStateFlow<List<Expense>>(emptyList())
    private val staff = MutableStateFlow<List<Profile>>(emptyList())

    private val purchases = MutableStateFlow<List<Purchase>>(emptyList())

    private val storeIdFlow = MutableStateFlow(session.storeId)

    @OptIn(ExperimentalCoroutinesApi::class)
    private val products: StateFlow<List<Product>> = storeIdFlow.flatMapLatest { sid ->
        if (sid == null) flowOf(emptyList()) else c.db.productDao().observeAll(sid)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    private val clients: StateFlow<List<CreditClient>> = storeIdFlow.flatMapLatest { sid ->
        if (sid == null) flowOf(emptyList()) else c.db.creditClientDao().observeAll(sid)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        if (session.isLoggedIn) {
            viewModelScope.launch {
                val uid = session.userId
                val cached = uid?.let { c.db.profileDao().getById(it) }
                if (cached == null) {
                    logout()
                    return@launch
                }
                val now = System.currentTimeMillis()
                // A non-admin's trial and subscription come from the store's admin profile. If no
                // admin is stored, the user's own profile is used.
                val us = if (cached.role != UserRole.ADMIN)
                    c.db.profileDao().storeAdmin(cached.storeId) ?: cached else cached
                // A zero trialStartedAt means the trial has not begun. It is stamped with now and
                // saved, so the 14 days count from the first check.
                val trial = if (us.trialStartedAt == 0L)
                    us.copy(trialStartedAt = now).also { c.db.profileDao().upsert(it) }
                else us
                // Example: a trial stamped at 1,000,000,000,000 ms expires at 1,001,209,600,000 ms
                // (14 × 86,400,000 ms later).
                val trialExpired = now >= trial.trialStartedAt + TRIAL_DURATION_MS
                val cachedPaid = now < trial.subscriptionUntil
                // The remote lookup only runs when both the trial and the cached paid-until date
                // have passed.
                if (!trialExpired || cachedPaid) {
                    refreshHome()
                    return@launch
                }
                try {
                    val remoteUntil = c.subscriptionRemote.expiryForPhone(trial.mobile)
                    // A null expiry becomes 0, which is always in the past, so the account is
                    // locked below.
                    val refreshed = trial.copy(subscriptionUntil = remoteUntil ?: 0L)
                    c.db.profileDao().upsert(refreshed)
                    if (now >= refreshed.subscriptionUntil) {
                        lockExpiredAccount()
                    } else {
                        session.save(refreshed)
                        // Updating storeIdFlow switches the products and clients flows to the
                        // refreshed store.
                        storeIdFlow.value = refreshed.storeId
                        loggedIn.value = true
                        refreshHome()
                    }
                } catch (e: Exception) {
                    // Any failure of the remote lookup after expiry locks the account rather than
                    // letting it continue.
                    lockExpiredAccount("Could not check your subscription. Open the login screen and retry when connected.")
                }
            }
        }
        // This loop checks the subscription every 60 seconds for as long as viewModelScope lives.
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                if (!session.isLoggedIn || !loggedIn.value) continue
                val uid = session.userId ?: continue
                // Unlike the startup check, a missing cached profile skips this round instead of
                // logging out.
                var cached = c.db.profileDao().getById(uid) ?: continue
                if (cached.role != UserRole.ADMIN) {
                    c.db.profileDao().storeAdmin(cached.storeId)?.let { cached = it }
                }
                val now = System.currentTimeMillis()
                if (now < cached.trialStartedAt + TRIAL_DURATION_MS ||
                    now < cached.subscriptionUntil
                ) continue
                try {
                    val remoteUntil = c.subscriptionRemote.expiryForPhone(cached.mobile)
                    val refreshed = cached.copy(subscriptionUntil = remoteUntil ?: 0L)
                    c.db.profileDao().upsert(refreshed)
                    if (now >= refreshed.subscriptionUntil) {
                        lockExpiredAccount()
                    } else {
                        // Only the session is updated here. The store id and login state are left
                        // as they are.
                        session.save(refreshed)
                    }
                } catch (e: Exception) {
                    lockExpiredAccount(
                        "Your subscription could not be verified. Connect to the internet and check activation to continue."
                    )
                }
            }
        }
    }

    companion object {
        /** 14-day trial and 30-day subscription length. */
        const val TRIAL_DURATION_MS = 14 * 24 * 60 * 60 * 1000L
        /**
         * The L on the first factor keeps the product a Long. 2,592,000,000 exceeds Int.MAX_VALUE.
         */
        const val SUBSCRIPTION_DURATION_MS = 30L * 24 * 60 * 60 * 1000L
    }

}
