package com.nordetix.pos.data

import android.content.Context
import androidx.core.content.edit
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.UserRole

/**
 * The signed-in session, kept in SharedPreferences so it survives a restart. clear() forgets it.
 */
class SessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ntek360_session", Context.MODE_PRIVATE)

    val isLoggedIn: Boolean get() = userId != null && storeId != null
    val isAdmin: Boolean get() = prefs.getString(KEY_ROLE, null) == UserRole.ADMIN.name
    val userId: String? get() = prefs.getString(KEY_USER_ID, null)
    val storeId: String? get() = prefs.getString(KEY_STORE_ID, null)
    val fullName: String get() = prefs.getString(KEY_FULL_NAME, null).orEmpty()

    var shopName: String
        get() = prefs.getString(KEY_SHOP_NAME, null).orEmpty()
        set(value) = prefs.edit { putString(KEY_SHOP_NAME, value) }
    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_ACCESS_TOKEN, value) }
    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_REFRESH_TOKEN, value) }
    var lastSyncAt: Long
        get() = prefs.getLong(KEY_LAST_SYNC_AT, 0L)
        set(value) = prefs.edit { putLong(KEY_LAST_SYNC_AT, value) }

    fun save(profile: Profile, accessToken: String?, refreshToken: String?) {
        save(profile)
        this.accessToken = accessToken
        this.refreshToken = refreshToken
    }

    /** Saves the profile's fields; the tokens stay as they are. */
    fun save(profile: Profile) = prefs.edit {
        putString(KEY_USER_ID, profile.id)
        putString(KEY_STORE_ID, profile.storeId)
        putString(KEY_ROLE, profile.role.name)
        putString(KEY_FULL_NAME, profile.fullName)
        putString(KEY_SHOP_NAME, profile.shopName)
        putString(KEY_MOBILE, profile.mobile)
        putString(KEY_EMAIL, profile.email)
        putLong(KEY_TRIAL_STARTED_AT, profile.trialStartedAt)
        putLong(KEY_SUBSCRIPTION_UNTIL, profile.subscriptionUntil)
    }

    fun profile(): Profile? {
        val id = userId ?: return null
        return Profile(
            id = id,
            fullName = prefs.getString(KEY_FULL_NAME, null),
            mobile = prefs.getString(KEY_MOBILE, null).orEmpty(),
            shopName = shopName,
            role = if (isAdmin) UserRole.ADMIN else UserRole.CASHIER,
            storeId = storeId ?: return null,
            trialStartedAt = prefs.getLong(KEY_TRIAL_STARTED_AT, 0L),
            subscriptionUntil = prefs.getLong(KEY_SUBSCRIPTION_UNTIL, 0L),
            email = prefs.getString(KEY_EMAIL, null).orEmpty(),
        )
    }

    fun clear() = prefs.edit { clear() }

    private companion object {
        const val KEY_USER_ID = "user_id"
        const val KEY_STORE_ID = "store_id"
        const val KEY_ROLE = "role"
        const val KEY_FULL_NAME = "full_name"
        const val KEY_SHOP_NAME = "shop_name"
        const val KEY_MOBILE = "mobile"
        const val KEY_EMAIL = "email"
        const val KEY_TRIAL_STARTED_AT = "trial_started_at"
        const val KEY_SUBSCRIPTION_UNTIL = "subscription_until"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_LAST_SYNC_AT = "last_sync_at"
    }
}
