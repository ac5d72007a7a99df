package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordetix.pos.data.SupabaseAuthRemote
import com.nordetix.pos.data.local.entity.UserRole
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosAppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Carries success text as well as errors; null means no message.
     */
    val authError = MutableStateFlow<String?>(null)

    companion object

    // Looks up the profile for a mobile number, asks the subscription service
    // for its expiry, stores the result and reports the outcome through the auth state.
    fun checkActivation(mobile: String) {
        viewModelScope.launch {
            authBusy.value = true
            authError.value = null
            try {
                val normalized = SupabaseAuthRemote.normalizePhone(mobile)
                // Local numbers may be stored in the older leading-zero form, so "+263771234567"
                // is also tried as "0771234567"; otherwise the trimmed input is used as is.
                val legacy = mobile.trim().let { raw ->
                    if (normalized.startsWith("+263")) "0" + normalized.drop(4) else raw
                }
                val dao = c.db.profileDao()
                var profile = dao.getByEmail(mobile.trim()) ?: dao.getByPhoneVariants(mobile.trim(), normalized, legacy)
                if (profile == null) {
                    authError.value = "No account for that email on this device. Sign in once while online, then check activation again."
                } else {
                    if (profile.role != UserRole.ADMIN) {
                        // The subscription belongs to the store admin, so a cashier's lookup uses
                        // the admin's mobile, falling back to the cashier's own profile if the
                        // store has no admin.
                        profile = dao.storeAdmin(profile.storeId) ?: profile
                    }

                    val baseExpiry: Long? = c.subscriptionRemote.expiryForPhone(profile.mobile)
                    // A missing expiry is stored as 0, which always counts as expired.
                    dao.upsert(profile.copy(subscriptionExpiry = baseExpiry ?: 0L))
                    val active = baseExpiry != null && baseExpiry > System.currentTimeMillis()
                    if (active) {
                        val expiryText = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(baseExpiry!!))
                        authError.value = "Subscription is active until $expiryText. Sign in to continue."
                    } else {
                        authError.value = "No active subscription was found. If you have paid, contact support with your mobile number."
                    }
                }
            } catch (e: Exception) {
                authError.value = "Could not check your subscription. Check your connection and try again. ${e.message ?: ""}"
            }
            authBusy.value = false
        }
    }
}
