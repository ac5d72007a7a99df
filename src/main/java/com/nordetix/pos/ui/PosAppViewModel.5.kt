package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordetix.pos.data.SupabaseAuthRemote
import com.nordetix.pos.data.local.entity.ZimraSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosAppViewModel(application: Application) : AndroidViewModel(application) {
    val loggedIn = MutableStateFlow(session.isLoggedIn)

    val authError = MutableStateFlow<String?>(null)

    // The shop every screen reads from; switching it re-scopes the Room lookups.
    private val storeIdFlow = MutableStateFlow(session.getStoreId())

    val toast = MutableStateFlow<String?>(null)

    val cart = MutableStateFlow<List<CartLine>>(emptyList())

    companion object

    fun verifyPhoneSignup(mobile: String, code: String) {
        viewModelScope.launch {
            authBusy.value = true; authError.value = null
            try {
                val phone = SupabaseAuthRemote.normalizePhone(mobile)
                // Match on the normalized form of both numbers, so an admin prepared offline is
                // still found when the stored and typed formats differ.
                val preparedSignup = c.db.profileDao().allAdmins()
                    .firstOrNull { SupabaseAuthRemote.normalizePhone(it.mobile) == phone }
                val cloudSession = c.authRemote.verifyPhoneOtp(mobile, code)
                val profile = c.authRemote.profile(
                    cloudSession.accessToken,
                    cloudSession.userId
                ) ?: error("The verified account has no shop profile. Check the Supabase auth trigger.")
                // A shop prepared on this device before signup is moved under the cloud profile's
                // ids; without one, the cloud profile is simply stored.
                if (preparedSignup != null) {
                    c.migrateLocalShop(preparedSignup.storeId, preparedSignup.id, profile)
                } else {
                    c.db.profileDao().upsert(profile)
                }

                // The session is saved before the backup step, so a backup failure still leaves
                // the user signed in.
                session.save(
                    profile = profile,
                    accessToken = cloudSession.accessToken,
                    refreshToken = cloudSession.refreshToken
                )
                storeIdFlow.value = profile.storeId
                // Restore and sync failures only raise a toast; the signup itself counts as done.
                runCatching {
                    c.cloudBackup.restoreAndPublish(profile, cloudSession.accessToken)
                    c.syncManager.syncAll()
                }.onFailure { error ->
                    toast.value = "Account created, but initial cloud backup failed: ${error.message}"
                }
                phoneOtpPending.value = false
                loggedIn.value = true
                refreshHome()
            } catch (e: Exception) {
                authError.value = e.message ?: "Phone verification failed. Check the SMS code and try again."
            }
            // Reached on both success and failure, because the catch does not rethrow.
            authBusy.value = false
        }
    }

    fun logout() {
        session.clear()
        storeIdFlow.value = null
        loggedIn.value = false
        // Emptying the cart stops the next user from inheriting unsold lines.
        cart.value = emptyList()
    }

    fun changePassword(current: String, next: String, confirm: String) {
        viewModelScope.launch { changePasswordWork(next, confirm) }
    }

    /**
     * Rename the shop profile — **admin only**. When a session token is
     * available the backend copy is updated first; the local row is only
     * written after that call succeeds.
     */
    fun saveShopName(name: String) {
        if (!session.isAdmin()) return
        viewModelScope.launch {
            val userId = session.getUserId() ?: return@launch
            val current = c.db.profileDao().getById(userId) ?: return@launch
            // A blank or whitespace-only name falls back to "Corner Shop".
            val next = name.trim().ifBlank { "Corner Shop" }
            val updated = current.copy(shopDisplayName = next)
            try {
                // With no access token, only the local row is updated.
                session.getAccessToken()?.let { c.authRemote.updateProfile(it, updated) }
                c.db.profileDao().upsert(updated)
            } catch (e: Exception) {
                toast.value = e.message ?: "Could not update shop profile"
                return@launch
            }
            // Reached only after both writes succeed.
            session.setShopName(next)
            toast.value = "Shop name updated"
        }
    }

    suspend fun zimraSettings(): ZimraSettings? {
        val sid = session.getStoreId() ?: return null
        return c.db.zimraSettingsDao().get(sid)
    }

}
