/*
 * Talks to a Supabase backend over HttpURLConnection: the auth endpoints (sign-up, password
 * sign-in, SMS code check, token refresh, password change), PostgREST reads and patches on
 * profiles and stores, and a create-staff function. Every network call goes through requestJson.
 * It sets the apikey and bearer headers, parses the reply as a JSON array or object, and turns any
 * failure into an IllegalStateException carrying the server's message. Auth replies become
 * CloudSession values through requestAuth. validAccessToken reads the token pair from the caller's
 * SessionStore and writes it back after a refresh. Phone numbers pass through normalizePhone
 * before they are sent.
 */
package com.nordetix.pos.data

import android.util.Base64
import com.nordetix.pos.BuildConfig
import com.nordetix.pos.data.local.entity.Profile
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SupabaseAuthRemote {
    /**
     * Returns null when there is no stored access token, when a refresh is needed but no refresh
     * token is stored, or when the refresh fails.
     */
    suspend fun validAccessToken(session: SessionStore): String? {
        val accessToken = session.accessToken ?: return null
        // JWT "exp" is in seconds; a token that cannot be read counts as expired
        val expiresAt = runCatching {
            // Decodes the middle JWT segment. A token with fewer than two dot-separated parts
            // throws here and counts as expired. A missing "exp" gives 0 and also forces a
            // refresh.
            JSONObject(String(Base64.decode(accessToken.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
                .optLong("exp") * 1000
        }.getOrDefault(0L)
        // Example: exp 1,700,000,000 s becomes 1,700,000,000,000 ms. The stored token is reused
        // only if that is more than 120,000 ms past now, so it cannot lapse during a request.
        if (expiresAt > System.currentTimeMillis() + 120_000) return accessToken
        val refreshToken = session.refreshToken ?: return null
        // Any refresh error gives null and leaves the stored pair untouched. On success both
        // tokens are saved, so the next refresh uses the newly issued refresh token.
        return runCatching {
            val refreshed = refresh(refreshToken)
            session.accessToken = refreshed.accessToken
            session.refreshToken = refreshed.refreshToken
            refreshed.accessToken
        }.getOrNull()
    }

    suspend fun signUp(
        email: String,
        phone: String,
        password: String,
        shop: String,
        owner: String,
    ): CloudSession? = withContext(Dispatchers.IO) {
        // Shop, owner and normalized mobile go in the "data" object, which the sign-up endpoint
        // keeps as user metadata.
        val body = JSONObject()
            .put("email", email.trim()).put("password", password)
            .put("data", JSONObject()
            .put("shop_name", shop.trim())
            .put("full_name", owner.trim())
            .put("mobile", normalizePhone(phone)))
        val json = requestJson("auth/v1/signup", "POST", null, body) as JSONObject
        val token = json.optString("access_token")
        // A reply without an access token returns null instead of throwing. HTTP errors still
        // throw from requestJson.
        if (token.isBlank()) return@withContext null
        CloudSession(
            userId = (json.optJSONObject("user") ?: json).getString("id"),
            accessToken = token,
            refreshToken = json.optString("refresh_token"),
        )
    }

    /**
     * The phone is normalized the same way as at sign-up, so the verified number matches the
     * stored one.
     */
    suspend fun verifyPhoneOtp(phone: String, code: String) = requestAuth(
        "auth/v1/verify",
        JSONObject().put("type", "sms").put("phone", normalizePhone(phone)).put("token", code.trim()),
    )

    suspend fun signIn(email: String, password: String) = requestAuth(
        "auth/v1/token?grant_type=password",
        JSONObject().put("email", email.trim()).put("password", password),
    )

    suspend fun profile(token: String, userId: String): Profile? = withContext(Dispatchers.IO) {
        val rows = requestJson(
            "rest/v1/profiles?id=eq.$userId&select=id,full_name,role,store_id,mobile,email,shop_name,is_active,trial_started_at,subscription_until",
            "GET", token, null,
        ) as JSONArray
        // Only the first matching row is used. An empty array means no profile.
        if (rows.length() == 0) return@withContext null
        val row = rows.getJSONObject(0)
        // org.json's optString reports a JSON null as the text "null", which takeIf turns back
        // into a Kotlin null. Any role other than "admin", including a missing one, maps to
        // CASHIER. Missing timestamps read as 0.
        Profile(row.getString("id"), row.optString("full_name").takeIf { it != "null" },
            row.optString("mobile"), "", shopName = row.optString("shop_name", ""),
            role = if (row.optString("role") == "admin") com.nordetix.pos.data.local.entity.UserRole.ADMIN else com.nordetix.pos.data.local.entity.UserRole.CASHIER,
            storeId = row.getString("store_id"), isActive = row.optBoolean("is_active", true),
            trialStartedAt = row.optLong("trial_started_at"), subscriptionUntil = row.optLong("subscription_until"),
            email = row.optString("email"),
        )
    }

    /**
     * Same row mapping as profile, for every row in the store. Gives an empty list when no rows
     * match.
     */
    suspend fun storeProfiles(token: String, storeId: String): List<Profile> = withContext(Dispatchers.IO) {
        val rows = requestJson("rest/v1/profiles?store_id=eq.$storeId&select=id,full_name,role,store_id,mobile,email,shop_name,is_active,trial_started_at,subscription_until", "GET", token, null) as JSONArray
        (0 until rows.length()).map { index -> rows.getJSONObject(index).let { row ->
            Profile(row.getString("id"), row.optString("full_name").takeIf { it != "null" }, row.optString("mobile"), "", shopName = row.optString("shop_name", ""),
                role = if (row.optString("role") == "admin") com.nordetix.pos.data.local.entity.UserRole.ADMIN else com.nordetix.pos.data.local.entity.UserRole.CASHIER,
                storeId = row.getString("store_id"), isActive = row.optBoolean("is_active", true), trialStartedAt = row.optLong("trial_started_at"),
                subscriptionUntil = row.optLong("subscription_until"), email = row.optString("email")) } }
    }

    suspend fun refresh(refreshToken: String) = requestAuth(
        "auth/v1/token?grant_type=refresh_token",
        JSONObject().put("refresh_token", refreshToken),
    )

    /**
     * Signs in with the current password first, so a wrong password throws before anything
     * changes. The returned session comes from that sign-in, made before the password update.
     */
    suspend fun changePassword(email: String, currentPassword: String, newPassword: String): CloudSession {
        val session = signIn(email, currentPassword)
        withContext(Dispatchers.IO) { requestJson("auth/v1/user", "PUT", session.accessToken, JSONObject().put("password", newPassword)) }
        return session
    }

    /**
     * Sends three PATCHes in order: the user's own profile, shop_name on every profile in the
     * store, then the store name. They are not atomic: if a later one throws, the earlier ones
     * stay applied.
     */
    suspend fun updateProfile(token: String, profile: Profile) = withContext(Dispatchers.IO) {
        requestJson("rest/v1/profiles?id=eq.${profile.id}", "PATCH", token,
            JSONObject().put("full_name", profile.fullName ?: "").put("mobile", normalizePhone(profile.mobile)).put("email", profile.email).put("shop_name", profile.shopName))
        requestJson("rest/v1/profiles?store_id=eq.${profile.storeId}", "PATCH", token, JSONObject().put("shop_name", profile.shopName))
        requestJson("rest/v1/stores?id=eq.${profile.storeId}", "PATCH", token, JSONObject().put("name", profile.shopName))
    }

    suspend fun createStaff(
        token: String,
        name: String,
        email: String,
        phone: String,
        password: String,
        admin: Boolean,
    ) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("full_name", name.trim()).put("email", email.trim())
            .put("phone", normalizePhone(phone)).put("password", password)
            .put("role", if (admin) "admin" else "cashier")
        // The cast throws if the function replies with a JSON array.
        requestJson("functions/v1/create-staff", "POST", token, body) as JSONObject
    }

    private suspend fun requestAuth(path: String, payload: JSONObject): CloudSession = withContext(Dispatchers.IO) {
        val json = requestJson(path, "POST", null, payload) as JSONObject
        val user = json.optJSONObject("user") ?: json
        val userId = user.optString("id")
        val token = json.optString("access_token")
        val refreshToken = json.optString("refresh_token")
        // Both user id and access token must be present. The refresh token may come back as an
        // empty string.
        if (userId.isBlank() || token.isBlank()) error("Supabase did not return a signed-in session.")
        CloudSession(userId, token, refreshToken)
    }

    /**
     * Sends the user's token as bearer when given, otherwise the anon key. prefer, when set, is
     * passed as the Prefer header.
     */
    internal fun requestJson(path: String, method: String, accessToken: String?, payload: Any?, prefer: String? = null): Any = try {
        val url = BuildConfig.SUPABASE_URL.trimEnd('/')
        val key = BuildConfig.SUPABASE_ANON_KEY
        require(url.isNotBlank() && key.isNotBlank()) { "Add supabase.url and supabase.anonKey to local.properties." }
        val connection = (URL("$url/$path").openConnection() as HttpURLConnection).apply {
            // The JVM's HttpURLConnection refuses PATCH (Android's accepts it): send it as an
            // overridden POST there.
            runCatching { requestMethod = method }.onFailure { requestMethod = "POST"; setRequestProperty("X-HTTP-Method-Override", method) }
            if (prefer != null) setRequestProperty("Prefer", prefer)
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("apikey", key)
            setRequestProperty("Authorization", "Bearer ${accessToken ?: key}")
            setRequestProperty("Accept", "application/json")
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            // The payload is sent as its JSON text, UTF-8 encoded by Kotlin's default toByteArray.
            if (payload != null) connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, which yields an empty body rather than a crash.
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) error(supabaseError(body, code))
            // An empty body, such as a reply with no content to a PATCH, becomes an empty
            // JSONObject, so callers casting to JSONObject still succeed.
            when {
                body.startsWith("[") -> JSONArray(body)
                body.startsWith("{") -> JSONObject(body)
                else -> JSONObject()
            }
        } finally {
            // Runs on success and error alike, releasing the connection before any exception
            // leaves.
            connection.disconnect()
        }
    } catch (error: Throwable) {
        // Everything is rewrapped here, including the configuration check and the HTTP error
        // above, with the original message kept.
        throw IllegalStateException(error.message ?: "Could not connect to Supabase", error)
    }

    /**
     * Tries msg, message, error_description, then error. For
     * {"error":"invalid_grant","error_description":"Invalid login credentials"} it gives "Invalid
     * login credentials". A non-JSON body gives the status code plus its first 160 characters.
     */
    private fun supabaseError(body: String, code: Int): String = runCatching {
        val json = JSONObject(body)
        json.optString("msg").ifBlank { json.optString("message") }
            .ifBlank { json.optString("error_description") }
            .ifBlank { json.optString("error") }
            .ifBlank { "Supabase request failed ($code)." }
    }.getOrDefault("Supabase request failed ($code). ${body.take(160)}")

    companion object {
        // Keeps digits only, then prefixes them. "077 123 4567" becomes "+263771234567"; "+263 77
        // 123 4567" gives the same result. "771234567" becomes "+771234567", and an input with no
        // digits gives "+".
        fun normalizePhone(value: String) = value.filter { it.isDigit() }.let { digits ->
            when {
                digits.startsWith("263") -> "+$digits"
                digits.startsWith("0") -> "+263${digits.drop(1)}"
                else -> "+$digits"
            }
        }
    }
}
