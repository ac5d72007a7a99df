package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.local.entity.ZimraSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosAppViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    // ---------- toasts ----------
    val toast = MutableStateFlow<String?>(null)

    // ---------- checkout / receipt ----------
    val fiscalSettings = MutableStateFlow<ZimraSettings?>(null)
    val taxRates = MutableStateFlow<Map<String, Double>>(emptyMap())
    val fiscalSettingsLoaded = MutableStateFlow(false)

    /**
     * Persist ZIMRA settings locally and reload the store's tax rates.
     * Only an admin may save settings, and only for the current store.
     */
    fun saveZimraSettings(row: ZimraSettings) {
        if (!session.isAdmin || row.storeId != session.storeId) return
        viewModelScope.launch {
            // Always persist locally first
            c.db.zimraSettingsDao().upsert(row.copy(synced = false))
            fiscalSettings.value = row
            val codes = c.db.productTaxCodeDao().forStore(row.storeId)
            taxRates.value = codes.associate { it.id to it.vatRate }
            fiscalSettingsLoaded.value = true
            toast.value = "ZIMRA settings saved on this device"
        }
    }

    fun refreshFiscalSettings() {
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
        if (!session.isAdmin) return
        viewModelScope.launch {
            val id = session.userId ?: return@launch
            val current = c.db.profileDao().getById(id) ?: return@launch
            if (mobile.trim() != current.mobile) {
                toast.value = "The mobile number is used for subscription activation and cannot be changed here."
                return@launch
            }
            val updated = current.copy(name = name.trim())
            try {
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
            val profile = c.db.profileDao().getByMobile(mobile.trim())
            if (profile == null) {
                onResult(false, "Account not found with this mobile number")
                return@launch
            }

            val passHash = AppContainer.sha256(password)
            if (profile.passwordHash != passHash) {
                onResult(false, "Wrong password")
                return@launch
            }

            // Clear from database
            c.db.profileDao().deleteById(profile.id)

            // If currently logged in, log out
            if (session.userId == profile.id) {
                logout()
            }
            onResult(true, "Account deleted successfully")
        }
    }

}
