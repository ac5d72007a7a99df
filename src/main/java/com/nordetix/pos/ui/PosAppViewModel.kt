/*
 * Runs the point-of-sale screen state: it signs users in, registers them or verifies a phone
 * signup through the remote auth service, and caches their profiles in the local Room database.
 * Access depends on a trial and subscription window that is read from the store admin's profile
 * row. It also records sales, stock, clients, expenses and staff. Most actions launch a coroutine
 * in viewModelScope, write through c.db, and then call refreshHome, which reloads the figures and
 * runs cloud sync under cloudSyncMutex. storeIdFlow feeds the products and clients flows, so every
 * successful sign-in sets it and logout or an access lock clears it.
 */
package com.nordetix.pos.ui

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.nordetix.pos.NtekPosApp
import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.SessionStore
import com.nordetix.pos.data.SupabaseAuthRemote
import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.data.local.entity.Expense
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.StockType
import com.nordetix.pos.data.local.entity.UserRole
import com.nordetix.pos.data.local.entity.ZimraSettings
import com.nordetix.pos.data.receipt.ReceiptData
import com.nordetix.pos.data.receipt.ReceiptLine
import com.nordetix.pos.data.receipt.ReceiptTaxInfo
import com.nordetix.pos.data.receipt.VatBreakdown
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Holds the session and subscription checks run at startup and in the
// background, the state flows that the screens read, and the product and
// client lists.
// Used here, declared elsewhere in this class:
//   private fun lockExpiredAccount(message: String? = null)
//   fun logout()
//   fun refreshHome()
class PosAppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The container and session getters read app.container on every access and cache nothing.
     */
    private val app = getApplication<NtekPosApp>()
    val c: AppContainer get() = app.container
    val session: SessionStore get() = c.session

    /**
     * Only refreshHome takes this lock, so overlapping refreshHome calls sync one at a time;
     * syncNow, saveProduct and the sign-in paths call syncAll without it.
     */
    private val cloudSyncMutex = Mutex()

    /**
     * A one-shot message for the UI; each new assignment replaces whatever was still showing.
     */
    val toast = MutableStateFlow<String?>(null)
    /**
     * Seeded from the session once, at construction; later changes go through refreshHome,
     * saveShopName and the auth flows.
     */
    val shopName = MutableStateFlow(session.shopName)
    val loggedIn = MutableStateFlow(session.isLoggedIn)
    val authError = MutableStateFlow<String?>(null)
    val authBusy = MutableStateFlow(false)
    /**
     * Every auth flow here resets this to false, and none of the functions shown set it to true.
     */
    val phoneOtpPending = MutableStateFlow(false)

    /**
     * Holds at most one line per product id, because addToCart merges a repeated product into its
     * existing line.
     */
    val cart = MutableStateFlow<List<CartLine>>(emptyList())
    val pendingProduct = MutableStateFlow<Product?>(null)
    val search = MutableStateFlow("")
    val payOpen = MutableStateFlow(false)
    /**
     * Today's cash and credit totals and the sale count, filled in by refreshHome.
     */
    val homeCash = MutableStateFlow(0.0)
    val homeCredit = MutableStateFlow(0.0)
    val homeCount = MutableStateFlow(0)
    val pendingSync = MutableStateFlow(0)
    /**
     * taxRates maps a product tax-code id to its VAT rate; fiscalSettingsLoaded turns true once a
     * load finishes, even when a store has no settings row.
     */
    val fiscalSettings = MutableStateFlow<ZimraSettings?>(null)
    val taxRates = MutableStateFlow<Map<String, Double>>(emptyMap())
    val fiscalSettingsLoaded = MutableStateFlow(false)

    /**
     * Store-wide lists loaded by refreshHome; expenses and staff stay empty for non-admins.
     */
    val sales = MutableStateFlow<List<Sale>>(emptyList())
    val saleItems = MutableStateFlow<List<SaleItem>>(emptyList())
    val movements = MutableStateFlow<List<StockMovement>>(emptyList())
    val expenses = MutableStateFlow<List<Expense>>(emptyList())
    val staff = MutableStateFlow<List<Profile>>(emptyList())

    /**
     * Filled only for admins, by refreshPurchases after each restock.
     */
    val purchases = MutableStateFlow<List<Purchase>>(emptyList())

    /**
     * Starts with the session's store id and is set again on each sign-in; null clears the product
     * and client flows below.
     */
    private val storeIdFlow = MutableStateFlow(session.storeId)

    /**
     * Starts two coroutines: a one-off access check that runs only for a restored session, and a
     * loop that checks access again every minute.
     */
    init {
        if (session.isLoggedIn) {
            viewModelScope.launch {
                // A session whose profile is not cached locally cannot be checked offline, so it
                // is logged out at once.
                val uid = session.userId
                val cached = uid?.let { c.db.profileDao().getById(it) }
                if (cached == null) {
                    logout()
                    return@launch
                }
                val now = System.currentTimeMillis()
                // Trial and subscription dates live on the store admin's row; a non-admin uses
                // that row, or falls back to their own when no admin is cached.
                val us = if (cached.role != UserRole.ADMIN)
                    c.db.profileDao().storeAdmin(cached.storeId) ?: cached else cached
                // A trial start of 0 means the trial has not begun, so it starts now and is saved;
                // the check below then passes for the next 14 days.
                val trial = if (us.trialStartedAt == 0L)
                    us.copy(trialStartedAt = now).also { c.db.profileDao().upsert(it) }
                else us
                // Example: a trial started at T runs out when now reaches T + 1,209,600,000 ms.
                val trialExpired = now >= trial.trialStartedAt + TRIAL_DURATION_MS
                val cachedPaid = now < trial.subscriptionUntil
                // The network is queried only when both the trial and the cached subscription have
                // run out.
                if (!trialExpired || cachedPaid) {
                    refreshHome()
                    return@launch
                }
                try {
                    // A null expiry becomes 0, which makes the check below lock the account.
                    val remoteUntil = c.subscriptionRemote.expiryForPhone(trial.mobile)
                    val refreshed = trial.copy(subscriptionUntil = remoteUntil ?: 0L)
                    c.db.profileDao().upsert(refreshed)
                    if (now >= refreshed.subscriptionUntil) {
                        lockExpiredAccount()
                    } else {
                        // The subscription is paid: the refreshed row goes into the session, and
                        // the store id and loggedIn flows are published again.
                        session.save(refreshed)
                        storeIdFlow.value = refreshed.storeId
                        loggedIn.value = true
                        refreshHome()
                    }
                } catch (e: Exception) {
                    // Any failure, including having no connection, locks the account at start-up
                    // rather than letting it in unchecked.
                    lockExpiredAccount("Could not check your subscription. Open the login screen and retry when connected.")
                }
            }
        }
        // The loop is tied to viewModelScope and ends when the view model is cleared; each tick
        // waits 60 seconds first.
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                // Skips while signed out; a missing user id or a missing cached profile also skips
                // that tick.
                if (!session.isLoggedIn || !loggedIn.value) continue
                val uid = session.userId ?: continue
                var cached = c.db.profileDao().getById(uid) ?: continue
                if (cached.role != UserRole.ADMIN) {
                    // Switches to the store admin's row whenever one is cached, as the start-up
                    // check does.
                    c.db.profileDao().storeAdmin(cached.storeId)?.let { cached = it }
                }
                val now = System.currentTimeMillis()
                // As at start-up, a trial that has not begun (0) starts at this first check.
                if (cached.trialStartedAt == 0L) cached = cached.copy(trialStartedAt = now).also { c.db.profileDao().upsert(it) }
                // Either window still open means there is nothing to do this tick.
                if (now < cached.trialStartedAt + TRIAL_DURATION_MS ||
                    now < cached.subscriptionUntil
                ) continue
                // The remote result is saved even when it is absent (as 0), so later ticks can
                // skip the network only once a real expiry is stored.
                try {
                    val remoteUntil = c.subscriptionRemote.expiryForPhone(cached.mobile)
                    val refreshed = cached.copy(subscriptionUntil = remoteUntil ?: 0L)
                    c.db.profileDao().upsert(refreshed)
                    if (now >= refreshed.subscriptionUntil) {
                        lockExpiredAccount()
                    } else {
                        // Already signed in, so only the session is updated; the flows stay as
                        // they are.
                        session.save(refreshed)
                    }
                } catch (e: Exception) {
                    // During a session a failed check also locks the account, but with a
                    // connection-specific message.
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
         * These come to 1,209,600,000 ms and 2,592,000,000 ms; the Long factor keeps both products
         * from overflowing Int.
         */
        const val SUBSCRIPTION_DURATION_MS = 30L * 24 * 60 * 60 * 1000L
    }

    /**
     * Unlike logout, this leaves the cart in place and sets authError so the login screen can say
     * why access ended; clearing storeIdFlow resets the product and client flows.
     */
    private fun lockExpiredAccount(message: String = "Your 14-day free trial has ended. Pay $2 for a monthly subscription to restore access.") {
        // Drops the session and signs out with the expired-access message.
        session.clear(); storeIdFlow.value = null; loggedIn.value = false; authError.value = message
    }

    /**
     * transformLatest cancels the previous store's collection as soon as the id changes; Eagerly
     * starts collecting at construction, and the list is empty until the first emission.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val products: StateFlow<List<Product>> = storeIdFlow.transformLatest { id -> emitProductsFor(this, id) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Built the same way as products, but for the store's credit clients.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val clients: StateFlow<List<CreditClient>> = storeIdFlow.transformLatest { id -> emitCreditClientsFor(this, id) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Signs in remotely, caches the profile, checks the admin's trial and subscription window, and
     * only then saves the session and marks the user as logged in.
     */
    fun login(email: String, password: String) {
        viewModelScope.launch {
            // Clears the state left by any earlier attempt before the network calls begin.
            authBusy.value = true; phoneOtpPending.value = false; authError.value = null
            try {
                val signed = c.authRemote.signIn(email, password)
                // The password hash is set here from the entered password, so the local
                // deleteAccount check matches what the user last signed in with.
                val profile = c.authRemote.profile(signed.accessToken, signed.userId)?.copy(passwordHash = AppContainer.sha256(password))
                // A missing or inactive profile ends the attempt; finally still clears authBusy.
                if (profile == null || !profile.isActive) { authError.value = "Account is not active. Contact the shop administrator."; return@launch }
                // Cache the store's profiles locally; trial and subscription
                // dates are taken from the store admin's row.
                val profiles = c.authRemote.storeProfiles(signed.accessToken, profile.storeId)
                val dao = c.db.profileDao()
                // The whole store list is written first, so the single upsert after it wins for
                // the signed-in row and keeps its password hash.
                dao.upsertAll(profiles)
                dao.upsert(profile)
                val now = System.currentTimeMillis()
                // Falls back to the user's own profile when no admin row is cached.
                val adminRow = (if (profile.role == UserRole.ADMIN) profile else dao.storeAdmin(profile.storeId)) ?: profile
                val admin = if (adminRow.trialStartedAt == 0L) adminRow.copy(trialStartedAt = now).also { dao.upsert(it) } else adminRow
                // 14-day trial
                val trialLeft = now < admin.trialStartedAt + 14 * 86_400_000L
                // Either window is enough: a trial started 20 days ago still passes if
                // subscriptionUntil is later than now.
                val subLeft = now < admin.subscriptionUntil
                if (trialLeft || subLeft) {
                    // Trial or subscription still running: save the session
                    // with the admin's subscription date on the login profile.
                    session.save(profile.copy(subscriptionUntil = admin.subscriptionUntil), signed.accessToken, signed.refreshToken)
                    // The store id is published before restore and sync, so products and clients
                    // start loading at once; a restore or sync failure only raises a toast and
                    // does not block sign-in.
                    storeIdFlow.value = admin.storeId
                    runCatching {
                        c.cloudBackup.restoreAndPublish(profile, signed.accessToken)
                        c.syncManager.syncAll()
                    }.onFailure { toast.value = "Signed in, but cloud restore/sync failed: ${it.message}" }
                    // loggedIn flips only after the restore and sync attempt has finished.
                    loggedIn.value = true
                    refreshHome()
                } else {
                    // Trial over and subscription lapsed: look up a
                    // subscription by the admin's phone number.
                    try {
                        // An admin whose trial and cached subscription have both ended gets one
                        // remote lookup by mobile number.
                        val phoneExpiry = c.subscriptionRemote.expiryForPhone(admin.mobile)
                        // Record the phone subscription on the admin row.
                        val withSub = admin.copy(subscriptionUntil = phoneExpiry ?: 0L)
                        // The result is saved even when it is 0, so the cached row reflects the
                        // remote answer.
                        dao.upsert(withSub)
                        if (now >= withSub.subscriptionUntil) {
                            // No active phone subscription either.
                            authError.value = "Your 14-day free trial has ended. Pay $2 for a monthly subscription to restore access."
                            // No session is saved on this path, so the user stays on the login
                            // screen even though the remote sign-in succeeded.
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
                        // This inner catch gives subscription lookup failures their own message
                        // instead of the general sign-in one.
                        authError.value = "Could not check your subscription. Check your connection and try again. " + (e.message ?: "")
                    }
                }
            } catch (e: Exception) {
                // Covers sign-in, profile and cache failures; the service's own message is shown
                // when it has one.
                authError.value = e.message ?: "Sign in failed. Check your connection and account details."
            } finally {
                // Runs on every exit, including the early returns above.
                authBusy.value = false
            }
        }
    }

    // Looks up the profile for a mobile number, asks the subscription service
    // for its expiry, stores the result and reports the outcome through the auth state.
    fun checkActivation(mobile: String) {
        // The input may be an email or a phone number: the email lookup comes first, then the
        // phone lookup with three variants.
        viewModelScope.launch {
            authBusy.value = true
            authError.value = null
            try {
                val normalized = SupabaseAuthRemote.normalizePhone(mobile)
                // Example: a normalized "+26377…" becomes "077…"; any other prefix keeps the
                // trimmed raw input as the third variant.
                val legacy = mobile.trim().let { raw ->
                    if (normalized.startsWith("+263")) "0" + normalized.drop(4) else raw
                }
                val dao = c.db.profileDao()
                var profile = dao.getByEmail(mobile.trim()) ?: dao.getByPhoneVariants(mobile.trim(), normalized, legacy)
                if (profile == null) {
                    authError.value = "No account for that email on this device. Sign in once while online, then check activation again."
                } else {
                    if (profile.role != UserRole.ADMIN) {
                        // The subscription is tied to the store admin, so a staff match is swapped
                        // for the admin row when one is cached.
                        profile = dao.storeAdmin(profile.storeId) ?: profile
                    }

                    // May throw; the catch below reports it with the connection message.
                    val baseExpiry: Long? = c.subscriptionRemote.expiryForPhone(profile.mobile)
                    // Overwrites any cached expiry, storing 0 when none is found, so start-up
                    // checks see the same answer.
                    dao.upsert(profile.copy(subscriptionUntil = baseExpiry ?: 0L))
                    // Active only when the expiry lies strictly in the future.
                    val active = baseExpiry != null && baseExpiry > System.currentTimeMillis()
                    if (active) {
                        // Formatted as yyyy-MM-dd in the device's default time zone; even this
                        // success message goes through authError, because the login screen shows
                        // that flow.
                        val expiryText = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(baseExpiry!!))
                        authError.value = "Subscription is active until $expiryText. Sign in to continue."
                    } else {
                        authError.value = "No active subscription was found. If you have paid, contact support with your mobile number."
                    }
                }
            } catch (e: Exception) {
                authError.value = "Could not check your subscription. Check your connection and try again. ${e.message ?: ""}"
            }
            // Cleared after both the success and the failure paths.
            authBusy.value = false
        }
    }

    // Account registration flow: validates the form, signs the user up, links or
    // creates the shop profile, saves the session, runs the initial cloud backup
    // and sync, and reports the outcome through the view model's state flows.
    fun register(shop: String, owner: String, email: String, mobile: String, password: String) {
        viewModelScope.launch {
            authBusy.value = true
            authError.value = null
            phoneOtpPending.value = false
            // All five fields are checked before any network call; for example, a password of
            // "12345" fails the check.
            if (shop.isBlank() || owner.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() || mobile.isBlank() || password.length < 6) {
                authError.value = "Enter a valid email, mobile number, shop and owner name; password must be at least 6 characters."
                authBusy.value = false
                return@launch
            }
            try {
                val normalizedMobile = SupabaseAuthRemote.normalizePhone(mobile)
                // A locally prepared admin with the same normalized mobile is found before
                // sign-up, so its data can be moved into the new cloud profile.
                val existingLocalShop = c.db.profileDao().allAdmins().firstOrNull {
                    SupabaseAuthRemote.normalizePhone(it.mobile) == normalizedMobile
                }
                val cloudSession = c.authRemote.signUp(email, mobile, password, shop, owner)
                // A null session means the service created no signed-in session, so nothing is
                // saved locally.
                if (cloudSession == null) {
                    authError.value = "Supabase did not sign you in after registration. Turn off email confirmation in Supabase Auth, or confirm your email before signing in."
                    authBusy.value = false
                    return@launch
                }
                // error() throws an IllegalStateException, which the catch below turns into
                // authError.
                val profile = c.authRemote.profile(cloudSession.accessToken, cloudSession.userId)
                    ?.copy(passwordHash = AppContainer.sha256(password))
                    ?: error("Account was created, but its shop profile was not returned. Check the Supabase auth trigger in schema.sql.")
                // Moves the existing shop's data into the new profile; without such a shop, the
                // fresh profile is simply cached.
                if (existingLocalShop != null) c.migrateLocalShop(existingLocalShop.storeId, existingLocalShop.id, profile) else c.db.profileDao().upsert(profile)
                // The session is saved before restore, because restore and sync run as the new
                // account.
                session.save(profile, cloudSession.accessToken, cloudSession.refreshToken)
                storeIdFlow.value = profile.storeId
                runCatching { c.cloudBackup.restoreAndPublish(profile, cloudSession.accessToken); c.syncManager.syncAll() }
                    .onFailure { toast.value = "Account created, but initial cloud backup failed: ${it.message}" }
                // Set after the backup step, so when both apply this message replaces the
                // backup-failure toast.
                if (existingLocalShop != null) toast.value = "Your existing shop data was linked to the online account. Recreate staff accounts to give them secure Supabase sign-in."
                loggedIn.value = true
                refreshHome()
            } catch (e: Exception) {
                authError.value = e.message ?: "Registration failed. Check your connection and Supabase Auth settings."
            }
            authBusy.value = false
        }
    }

    /**
     * Completes a phone signup with the SMS code and then follows the same path as register:
     * migrate or cache, save the session, restore, sync and sign in.
     */
    fun verifyPhoneSignup(mobile: String, code: String) {
        viewModelScope.launch {
            authBusy.value = true; authError.value = null
            try {
                val phone = SupabaseAuthRemote.normalizePhone(mobile)
                // Looked up before verification, while the prepared local admin row is still there
                // to be matched by mobile.
                val preparedSignup = c.db.profileDao().allAdmins()
                    .firstOrNull { SupabaseAuthRemote.normalizePhone(it.mobile) == phone }
                val cloudSession = c.authRemote.verifyPhoneOtp(mobile, code)
                val profile = c.authRemote.profile(
                    cloudSession.accessToken,
                    cloudSession.userId
                ) ?: error("The verified account has no shop profile. Check the Supabase auth trigger.")
                if (preparedSignup != null) {
                    c.migrateLocalShop(preparedSignup.storeId, preparedSignup.id, profile)
                } else {
                    c.db.profileDao().upsert(profile)
                }

                session.save(
                    profile = profile,
                    accessToken = cloudSession.accessToken,
                    refreshToken = cloudSession.refreshToken
                )
                storeIdFlow.value = profile.storeId
                runCatching {
                    c.cloudBackup.restoreAndPublish(profile, cloudSession.accessToken)
                    c.syncManager.syncAll()
                }.onFailure { error ->
                    toast.value = "Account created, but initial cloud backup failed: ${error.message}"
                }
                // Cleared only on success, so the code entry stays open after a wrong code.
                phoneOtpPending.value = false
                loggedIn.value = true
                refreshHome()
            } catch (e: Exception) {
                authError.value = e.message ?: "Phone verification failed. Check the SMS code and try again."
            }
            authBusy.value = false
        }
    }

    /**
     * Clearing storeIdFlow empties products and clients; the home figures and the sales lists keep
     * their last values until the next refresh.
     */
    fun logout() {
        session.clear()
        storeIdFlow.value = null
        loggedIn.value = false
        cart.value = emptyList()
    }

    /**
     * Runs changePasswordWork in viewModelScope, so the caller returns at once.
     */
    fun changePassword(current: String, next: String, confirm: String) {
        viewModelScope.launch { changePasswordWork(current, next, confirm) }
    }

    /**
     * Rename the shop profile — **admin only**. When a session token is
     * available the backend copy is updated first; the local row is only
     * written after that call succeeds.
     */
    fun saveShopName(name: String) {
        // The admin check happens before launch, so non-admins get no toast and no change.
        if (!session.isAdmin) return
        viewModelScope.launch {
            val userId = session.userId ?: return@launch
            val current = c.db.profileDao().getById(userId) ?: return@launch
            // Blank or whitespace-only input, such as "   ", is saved as "Corner Shop".
            val next = name.trim().ifBlank { "Corner Shop" }
            val updated = current.copy(shopName = next)
            try {
                session.accessToken?.let { c.authRemote.updateProfile(it, updated) }
                c.db.profileDao().upsert(updated)
            } catch (e: Exception) {
                toast.value = e.message ?: "Could not update shop profile"
                return@launch
            }
            // The session and the visible name change only after both writes succeed; an error
            // returns before this point.
            session.shopName = next
            shopName.value = next
            toast.value = "Shop name updated"
        }
    }

    /**
     * Returns null when no store is in the session or the store has no settings row.
     */
    suspend fun zimraSettings(): ZimraSettings? {
        val sid = session.storeId ?: return null
        return c.db.zimraSettingsDao().get(sid)
    }

    /**
     * Persist ZIMRA settings locally and reload the store's tax rates.
     * Only an admin may save settings, and only for the current store.
     */
    fun saveZimraSettings(row: ZimraSettings) {
        // A row for another store is ignored without any message.
        if (!session.isAdmin || row.storeId != session.storeId) return
        viewModelScope.launch {
            // Always persist locally first
            c.db.zimraSettingsDao().upsert(row.copy(isSynced = false))
            fiscalSettings.value = row
            val codes = c.db.productTaxCodeDao().forStore(row.storeId)
            // If tax-code ids repeat, associate keeps the last rate.
            taxRates.value = codes.associate { it.id to it.vatRate }
            fiscalSettingsLoaded.value = true
            toast.value = "ZIMRA settings saved on this device"
        }
    }

    fun refreshFiscalSettings() {
        // A missing or blank store id clears the fiscal state and marks it loaded at once;
        // otherwise the load runs in a coroutine.
        val sid = session.storeId?.takeIf { it.isNotBlank() } ?: run {
            fiscalSettings.value = null; taxRates.value = emptyMap(); fiscalSettingsLoaded.value = true; return
        }
        viewModelScope.launch {
            fiscalSettings.value = c.db.zimraSettingsDao().get(sid)
            val codes = c.db.productTaxCodeDao().forStore(sid)
            taxRates.value = codes.associate { it.id to it.vatRate }
            fiscalSettingsLoaded.value = true
        }
    }

    /**
     * With fiscal settings enabled, each line goes through VatCalculator at its own rate;
     * otherwise the sum of the line totals is the amount due.
     */
    fun amountDue(
        lines: List<CartLine>,
        fiscal: ZimraSettings? = fiscalSettings.value,
        rates: Map<String, Double> = taxRates.value
    ): Double = if (fiscal?.enabled == true) {
        lines.sumOf { line ->
            val rate = line.product.taxCodeId?.let { rates[it] } ?: fiscal.vatRate
            VatCalculator.amountDue(line.lineTotal, rate, fiscal.pricesIncludeVat)
        }
    } else {
        lines.sumOf { it.lineTotal }
    }

    /**
     * Returns 0.0 when there are no settings or they are disabled; otherwise it sums each line's
     * VAT, resolving the rate the same way as amountDue.
     */
    fun vatForCart(
        lines: List<CartLine>,
        fiscal: ZimraSettings? = fiscalSettings.value,
        rates: Map<String, Double> = taxRates.value
    ): Double = fiscal?.takeIf { it.enabled }?.let { zf ->
        lines.sumOf { line ->
            val rate = line.product.taxCodeId?.let { rates[it] } ?: zf.vatRate
            VatCalculator.vat(line.lineTotal, rate, zf.pricesIncludeVat)
        }
    } ?: 0.0

    // ---------- profile ----------
    fun updateProfile(name: String, mobile: String) {
        // Admin only; only the full name can change here.
        if (!session.isAdmin) return
        viewModelScope.launch {
            val id = session.userId ?: return@launch
            val current = c.db.profileDao().getById(id) ?: return@launch
            // Compares the trimmed input with the stored value exactly, so "077…" against a stored
            // "+26377…" counts as a change and is refused.
            if (mobile.trim() != current.mobile) {
                toast.value = "The mobile number is used for subscription activation and cannot be changed here."
                return@launch
            }
            val updated = current.copy(fullName = name.trim())
            try {
                // Remote before local, with a toast for each failure, so the local row never runs
                // ahead of the remote update.
                session.accessToken?.let { c.authRemote.updateProfile(it, updated) }
            } catch (e: Exception) {
                toast.value = e.message ?: "Could not update profile"
                return@launch
            }
            try {
                c.db.profileDao().upsert(updated)
            } catch (e: Exception) {
                toast.value = e.message ?: "Could not update profile"
                return@launch
            }
            toast.value = "Profile updated"
        }
    }

    /**
     * Permanently deletes a user account from the local database.
     * Authenticates the user by checking the mobile number and password hash.
     */
    fun deleteAccount(mobile: String, password: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Profiles keep the mobile in its normalized form (+263…), as sign-up sends it.
            val profile = c.db.profileDao().getByMobile(SupabaseAuthRemote.normalizePhone(mobile))
            if (profile == null) {
                onResult(false, "Account not found with this mobile number")
                return@launch
            }

            // The typed password is hashed and compared with the hash stored during login or
            // registration; any mismatch, including a row with no hash, answers "Wrong password".
            val passHash = AppContainer.sha256(password)
            if (profile.passwordHash != passHash) {
                onResult(false, "Wrong password")
                return@launch
            }

            // Clear from database
            c.db.profileDao().deleteById(profile.id)

            // If currently logged in, log out
            if (session.userId == profile.id) {
                // Deleting the signed-in account also ends the session and empties the cart.
                logout()
            }
            onResult(true, "Account deleted successfully")
        }
    }

    // Reloads the home figures from the local store, then runs the cloud sync
    // under the mutex and reports any failure through the toast.
    fun refreshHome() {
        // The shop name and the fiscal refresh start before the coroutine, so they are updated
        // even when no store is set.
        shopName.value = session.shopName
        refreshFiscalSettings()
        viewModelScope.launch {
            val storeId = session.storeId ?: return@launch
            val start = startOfToday()
            // Today's window runs from the value startOfToday returns to 86,400,000 ms later.
            val allSales = c.db.saleDao().salesInRange(storeId, start, start + 86_400_000L)
            val todaySales = if (session.isAdmin) {
                allSales
            } else {
                // A non-admin's home totals count only the sales they rang up.
                allSales.filter { it.cashierId == session.userId }
            }
            // Any method other than "credit" counts as cash, so a card sale adds to homeCash.
            homeCash.value = todaySales.filter { it.paymentMethod != "credit" }.sumOf { it.total }
            homeCredit.value = todaySales.filter { it.paymentMethod == "credit" }.sumOf { it.total }
            homeCount.value = todaySales.count()
            // The sync badge counts unsynced sales plus unsynced products.
            pendingSync.value = c.db.saleDao().unsyncedCount() + c.db.productDao().getUnsyncedProducts().size
            sales.value = c.db.saleDao().salesForStore(storeId)
            // Items are fetched only for the loaded sales; an empty list skips the query.
            saleItems.value = if (sales.value.isEmpty()) {
                emptyList()
            } else {
                c.db.saleDao().itemsForSales(sales.value.map { it.id })
            }
            movements.value = c.db.stockMovementDao().all()
            expenses.value = if (session.isAdmin) c.db.expenseDao().forStore(storeId) else emptyList()
            staff.value = if (session.isAdmin) c.db.profileDao().staff(storeId) else emptyList()
            // Without an access token, only the local figures above are refreshed.
            if (session.accessToken.isNullOrBlank()) return@launch
            cloudSyncMutex.withLock {
                runCatching {
                    // A refreshed token is saved before syncing, so syncAll and the backup use the
                    // new one.
                    c.authRemote.validAccessToken(session)?.let { session.accessToken = it }
                    c.syncManager.syncAll()
                    // For an admin with no user id, return@runCatching leaves the block early;
                    // non-admins get null and skip publishing.
                    val me = if (session.isAdmin) c.db.profileDao().getById(session.userId ?: return@runCatching Unit) else null
                    val accessToken = session.accessToken
                    // Only an admin's session publishes the cloud backup after a sync.
                    if (accessToken != null && me != null) c.cloudBackup.restoreAndPublish(me, accessToken)
                }.onFailure { error ->
                    toast.value = "Cloud sync will retry: ${error.message ?: error.javaClass.simpleName}"
                }
            }
        }
    }

    fun addToCart(product: Product, qty: Double) {
        // Zero or negative quantities are ignored without any message.
        if (qty <= 0) return
        val current = cart.value.firstOrNull { it.product.id == product.id }
        val already = current?.quantity ?: 0.0
        // Counts what is already in the cart: with 5 in stock and 3 in the cart, adding 3 makes 6
        // > 5 and is refused.
        if (already + qty > product.quantity) {
            toast.value = "Not enough stock"
            return
        }
        cart.value = if (current == null) cart.value + CartLine(product, qty)
        else cart.value.map { if (it.product.id == product.id) it.copy(quantity = it.quantity + qty) else it }
        // A successful add clears the picked product and the search box, ready for the next item.
        pendingProduct.value = null
        search.value = ""
    }

    fun changeQty(productId: String, delta: Double) {
        val line = cart.value.firstOrNull { it.product.id == productId } ?: return
        val next = line.quantity + delta
        // Example: a delta of -1 on a quantity of 1 gives 0 and removes the line; going above
        // stock toasts and leaves the cart as it was.
        cart.value = when {
            next <= 0 -> cart.value.filter { it.product.id != productId }
            next > line.product.quantity -> { toast.value = "Not enough stock"; cart.value }
            else -> cart.value.map { if (it.product.id == productId) it.copy(quantity = next) else it }
        }
    }

    fun clearCart() {
        // Also drops any product picked but not yet added.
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
            // Prices and VAT are worked out from the database here, not from the fiscal flows, so
            // a sale uses the current stored settings.
            val storeId = session.storeId ?: return@launch
            val userId = session.userId ?: return@launch
            if (clientId != null) {
                val client = c.db.creditClientDao().getById(clientId)
                // A client must exist, be active and belong to this store; otherwise the sale
                // stops before anything is written.
                if (client == null || !client.isActive || client.storeId != storeId) {
                    toast.value = "Select an active client from this shop"
                    return@launch
                }
            }
            val lines = cart.value
            // The cart is taken once, so later changes to it do not affect this sale.
            if (lines.isEmpty()) return@launch

            val settings = c.db.zimraSettingsDao().get(storeId)?.takeIf { it.enabled }
            val taxCodes = c.db.productTaxCodeDao().forStore(storeId).associate { it.id to it.vatRate }
            // The rate comes from the product's tax code, then the store default, then 0.0 when
            // fiscal settings are off.
            fun rateFor(p: Product) =
                p.taxCodeId?.let { taxCodes[it] } ?: settings?.vatRate ?: 0.0

            val total = lines.sumOf { line ->
                if (settings == null) line.lineTotal
                else VatCalculator.amountDue(line.lineTotal, rateFor(line.product), settings.pricesIncludeVat)
            }
            // Credit sales receive nothing up front.
            val received = when (method) {
                "credit" -> 0.0
                "cash" -> amountReceived ?: total
                else -> total
            }
            // Example: cash with 10 received against a total of 12.50 is refused; cash with no
            // amount counts as exact payment, and other non-credit methods always equal the total.
            if (received < total && method != "credit") {
                toast.value = "Amount received is short"
                return@launch
            }

            // The id and timestamp are made outside the transaction and passed into recordSale.
            val saleId = AppContainer.uuid()
            val now = System.currentTimeMillis()
            // recordSale runs inside one Room transaction, so its writes commit or roll back
            // together.
            c.db.withTransaction {
                recordSale(saleId, storeId, userId, total, method, clientId, now, received, lines, settings, taxCodes)
            }
            // The client's balance rises by the full total after the transaction has committed.
            if (method == "credit" && clientId != null) {
                c.db.creditClientDao().adjustBalance(clientId, total)
            }
            cart.value = emptyList()
            payOpen.value = false
            toast.value = "Sale recorded · ${Money.format(total)}"
            // Refreshes the home figures before onSuccess receives the new sale id.
            refreshHome()
            onSuccess(saleId)
        }
    }

    suspend fun loadReceipt(saleId: String): ReceiptData? {
        // Returns null when the sale is missing or the caller may not see it.
        val sale = c.db.saleDao().getSale(saleId) ?: return null
        // Receipt access: a non-admin may only view their own sales;
        // admins may view any sale.
        if (!session.isAdmin && sale.cashierId != session.userId) return null
        val items = c.db.saleDao().getItemsForSale(saleId)
        // Tax details use the store's current settings and appear only while they are enabled.
        val cfg = c.db.zimraSettingsDao().get(sale.storeId)
            ?.takeIf { it.enabled }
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
        // Trimming means a client with no last name gets no trailing space.
        val clientLabel = sale.clientId?.let { id ->
            c.db.creditClientDao().getById(id)?.let { "${it.firstName} ${it.lastName}".trim() }
        }
        return ReceiptData(
            shopName = session.shopName,
            receiptNumber = sale.id.takeLast(8).uppercase(),
            createdAt = sale.createdAt,
            cashierName = sale.cashierName.ifBlank { "Cashier" },
            paymentMethod = sale.paymentMethod,
            clientName = clientLabel,
            lines = items.map {
                ReceiptLine(
                    productId = it.productId,
                    name = it.productName,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice,
                    lineTotal = if (it.vatInclusive) it.subtotal else it.subtotal + it.vatAmount,
                    vatAmount = it.vatAmount,
                    vatRate = it.vatRate
                )
            },
            total = sale.total,
            amountPaid = paid,
            changeGiven = if (sale.paymentMethod == "cash") sale.changeGiven else 0.0,
            tax = taxInfo
        )
    }

    /**
     * Admin only; the name, price, cost, quantity and threshold are checked before any database
     * work.
     */
    fun saveProduct(existing:Product?,name:String,sku:String,brand:String,category:String,price:Double,cost:Double,qty:Double,threshold:Double,weight:Boolean){
        if(!session.isAdmin){toast.value="Admin access required";return}
        if(name.isBlank()||price<=0||cost<0||qty<0||threshold<0){toast.value="Enter a name, valid price, cost, quantity and threshold";return}
        // Both checks first search loosely, then compare exactly without regard to case; a blank
        // barcode is not checked, and edits skip the duplicate check.
        viewModelScope.launch { val store=session.storeId?:return@launch
            // New products must not reuse an existing name or barcode in this store
            if(existing==null&&(c.db.productDao().search(store,name.trim()).any{it.name.equals(name.trim(),true)}||
                sku.trim().takeIf{it.isNotBlank()}?.let{duplicateSku->c.db.productDao().search(store,duplicateSku).any{p->p.sku.equals(duplicateSku,true)}}==true)){
                toast.value="A product with this name or barcode already exists";return@launch
            }
            // Blank sku, brand and category become null; the weight flag chooses WEIGHT or UNIT
            // stock, and an edit keeps the existing id.
            val now=System.currentTimeMillis(); val product=Product(existing?.id?:AppContainer.uuid(),store,name.trim(),sku.trim().takeIf{it.isNotBlank()},brand.trim().takeIf{it.isNotBlank()},category.trim().takeIf{it.isNotBlank()},price,cost,if(weight)StockType.WEIGHT else StockType.UNIT,qty,threshold,now,false,false)
            // saveProductRecords receives the old product and the new quantity inside one
            // transaction.
            c.db.withTransaction{ saveProductRecords(product, existing, qty, now) }
            // The product is already saved locally, so a sync failure only refreshes the pending
            // count and reports that the sync will retry.
            try{val accessToken=c.authRemote.validAccessToken(session);if(accessToken!=null)session.accessToken=accessToken;c.syncManager.syncAll();session.lastSyncAt=System.currentTimeMillis();pendingSync.value=c.db.saleDao().unsyncedCount()+c.db.productDao().getUnsyncedProducts().size;toast.value="Product saved and synced"}catch(error:Throwable){pendingSync.value=c.db.saleDao().unsyncedCount()+c.db.productDao().getUnsyncedProducts().size;toast.value="Product saved on this device; cloud sync will retry: ${error.message ?: error.javaClass.simpleName}"}
        }
    }
    /**
     * The quick restock: admin only, positive delta only, then one transaction followed by a
     * purchases refresh.
     */
    fun restock(product: Product,delta:Double){
        if(!session.isAdmin){toast.value="Admin access required";return}
        if(delta<=0){toast.value="Enter a quantity greater than zero";return}
        viewModelScope.launch{val storeId=session.storeId?:return@launch;val userId=session.userId?:return@launch;val now=System.currentTimeMillis()
            c.db.withTransaction{ restockProduct(product, delta, now, userId, storeId) }
            refreshPurchases()
            toast.value="Stock updated"
        }
    }

    fun restock(product: Product, quantity: Double, costPrice: Double, supplier: String, note: String) {
        if (!session.isAdmin) {
            toast.value = "Admin access required"
            return
        }
        // A cost of 0 is accepted; only negative costs and non-positive quantities are refused.
        if (quantity <= 0 || costPrice < 0) {
            toast.value = "Enter a valid quantity and cost"
            return
        }

        viewModelScope.launch {
            val storeId = session.storeId ?: return@launch
            val userId = session.userId ?: return@launch
            val now = System.currentTimeMillis()
            // Raising stock and writing the movement and purchase rows all commit together or not
            // at all, so stock never rises without its matching records.
            c.db.withTransaction {
                restockWithDetails(product, quantity, now, userId, storeId, costPrice, supplier, note)
            }
            // The purchases list is reloaded after the commit so the new purchase row shows up.
            refreshPurchases()
            toast.value = "Restock saved"
        }
    }

    fun refreshPurchases() {
        // Non-admins always get an empty purchases list.
        if (!session.isAdmin) {
            purchases.value = emptyList()
            return
        }
        viewModelScope.launch {
            val storeId = session.storeId ?: return@launch
            purchases.value = c.db.purchaseDao().forStore(storeId)
        }
    }

    /**
     * Names and phone are trimmed but otherwise not checked; each call creates a client with a
     * fresh id.
     */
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

    /**
     * Admin only; applyPayment does the work inside the coroutine.
     */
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
            // The storeId elvis sits inside the constructor call, so a missing store leaves the
            // launch before anything is inserted.
            c.db.expenseDao().insert(
                Expense(
                    id = AppContainer.uuid(),
                    storeId = session.storeId ?: return@launch,
                    category = category,
                    amount = amount,
                    note = note,
                    createdAt = System.currentTimeMillis(),
                ),
            )
            toast.value = "Expense saved"
            // Refreshes home so the admin's expenses list includes the new row.
            refreshHome()
        }
    }

    /**
     * Admin only; createStaff runs in viewModelScope with the given role flag.
     */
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
            // Unlike the other admin actions, this role check runs inside the coroutine, after the
            // store id check.
            if (!session.isAdmin) { toast.value = "Admin access required"; return@launch }
            // Loading is refused if a match-all search returns any product.
            if (c.db.productDao().search(storeId, "%").isNotEmpty()) {
                toast.value = "Starter products are only available for an empty catalog"
                return@launch
            }
            val now = System.currentTimeMillis()
            // Adds 15 items, each with 20 units in stock, a low-stock threshold of 5 and a cost of
            // 75% of the price, so 2.50 costs 1.875.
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
                    sku = null,
                    price = retail,
                    costPrice = retail * 0.75,
                    stockType = StockType.UNIT,
                    quantity = 20.0,
                    lowStockThreshold = 5.0,
                    updatedAt = now,
                ))
            }
            toast.value = "Starter catalog loaded"
        }
    }

    /**
     * Runs in the caller's coroutine and without cloudSyncMutex; refreshHome runs afterwards in
     * every case and may sync again under the lock.
     */
    suspend fun syncNow() {
        try {
            c.authRemote.validAccessToken(session)?.let { session.accessToken = it }
            c.syncManager.syncAll()
            // lastSyncAt is updated only when syncAll succeeds.
            session.lastSyncAt = System.currentTimeMillis()
            toast.value = "Cloud sync complete"
        } catch (error: Throwable) {
            toast.value = "Cloud sync will retry: ${error.message ?: error.javaClass.simpleName}"
        }
        refreshHome()
    }

}
