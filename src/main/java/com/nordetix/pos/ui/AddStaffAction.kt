/*
 * Creates a staff account through the remote auth service and mirrors it locally. The input is
 * checked first, and the session's access token authorises the remote call. The returned JSON
 * becomes a Profile that is upserted into the local database, and then the home screen is
 * refreshed. Every outcome, including a validation failure or any thrown error, is reported
 * through the view model's toast value.
 */
package com.nordetix.pos.ui

import android.util.Patterns
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.UserRole

private class AddStaffAction(
    private val name: String,
    private val email: String,
    private val mobile: String,
    private val password: String,
    private val admin: Boolean,
    private val model: PosAppViewModel,
) {
    suspend operator fun invoke() {
        // The email is trimmed only for this format check; the untrimmed value is what gets sent
        // to createStaff.
        if (name.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() || mobile.isBlank() || password.length < 6) {
            model.toast.value = "Enter a name, valid email, mobile number and password of at least 6 characters"
            return
        }
        try {
            val token = model.session.accessToken ?: error("Sign in again before adding staff.")
            val staff = model.c.authRemote.createStaff(token, name, email, mobile, password, admin)
            // Any role other than "admin", including a missing one, maps to CASHIER, and is_active
            // defaults to true when absent.
            val profile = Profile(
                id = staff.getString("id"),
                fullName = staff.optString("full_name"),
                mobile = staff.optString("mobile"),
                passwordHash = "",
                shopName = model.session.shopName,
                role = if (staff.optString("role") == "admin") UserRole.ADMIN else UserRole.CASHIER,
                storeId = staff.getString("store_id"),
                isActive = staff.optBoolean("is_active", true),
                email = staff.optString("email"),
            )
            // Drop a stale local profile that holds the same mobile number under another id
            model.c.db.profileDao().getByMobile(profile.mobile)?.let { if (it.id != profile.id) model.c.db.profileDao().deleteById(it.id) }
            model.c.db.profileDao().upsert(profile)
            model.toast.value = "Staff account created online"
            model.refreshHome()
        } catch (e: Exception) {
            // A missing access token also ends up here, since error() throws, so its message is
            // what the toast shows.
            model.toast.value = e.message ?: "Could not create staff account"
        }
    }
}

internal suspend fun PosAppViewModel.createStaff(name: String, email: String, mobile: String, password: String, admin: Boolean) =
    AddStaffAction(name, email, mobile, password, admin, this)()
