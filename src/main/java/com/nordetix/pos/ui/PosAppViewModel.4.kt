package com.nordetix.pos.ui

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordetix.pos.data.SupabaseAuthRemote
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosAppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Without a saved profile the store id starts as "BLOCKED" and only changes once a profile is
     * saved.
     */
    private val storeIdFlow = MutableStateFlow(session.profile()?.storeId ?: "BLOCKED")
    val authError = MutableStateFlow<String?>(null)

    companion object

    // Account registration flow: validates the form, signs the user up, links or
    // creates the shop profile, saves the session, runs the initial cloud backup
    // and sync, and reports the outcome through the view model's state flows.
    fun register(shop: String, owner: String, email: String, mobile: String, password: String) {
        viewModelScope.launch {
            authBusy.value = true
            authError.value = null
            phoneOtpPending.value = false
            if (shop.isBlank() || owner.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() || mobile.isBlank() || password.length < 6) {
                authError.value = "Enter a valid email, mobile number, shop and owner name; password must be at least 6 characters."
                authBusy.value = false
                return@launch
            }
            try {
                val normalizedMobile = SupabaseAuthRemote.normalizePhone(mobile)
                // The local lookup runs before sign-up, so an offline shop whose admin mobile
                // matches after normalization is migrated to the cloud profile instead of
                // duplicated.
                val existingLocalShop = c.db.profileDao().allAdmins().firstOrNull {
                    SupabaseAuthRemote.normalizePhone(it.mobile) == normalizedMobile
                }
                val cloudSession = c.authRemote.signUp(email, mobile, password, shop, owner)
                if (cloudSession == null) {
                    authError.value = "Supabase did not sign you in after registration. Turn off email confirmation in Supabase Auth, or confirm your email before signing in."
                    authBusy.value = false
                    return@launch
                }
                // A missing profile throws here and is caught below, so its message reaches
                // authError after the cloud account already exists.
                val profile = c.authRemote.profile(cloudSession.accessToken, cloudSession.userId)
                    ?: error("Account was created, but its shop profile was not returned. Check the Supabase auth trigger in schema.sql.")
                if (existingLocalShop != null) c.migrateLocalShop(existingLocalShop.storeId, existingLocalShop.id, profile) else c.db.profileDao().upsert(profile)
                session.save(profile, cloudSession.accessToken, cloudSession.refreshToken)
                storeIdFlow.value = profile.storeId
                // Backup and sync failures do not fail registration; the session is already saved,
                // so only a toast reports them.
                runCatching { c.cloudBackup.restoreAndPublish(profile, cloudSession.accessToken); c.syncManager.syncAll() }
                    .onFailure { toast.value = "Account created, but initial cloud backup failed: ${it.message}" }
                if (existingLocalShop != null) toast.value = "Your existing shop data was linked to the online account. Recreate staff accounts to give them secure Supabase sign-in."
                loggedIn.value = true
                refreshHome()
            } catch (e: Exception) {
                authError.value = e.message ?: "Registration failed. Check your connection and Supabase Auth settings."
            }
            // Reached after success or a caught exception; the early returns clear authBusy
            // themselves.
            authBusy.value = false
        }
    }
}
