package com.nordetix.pos.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Looks up a store's paid subscription in Supabase's subscriptions table by the admin's mobile. */
class SubscriptionRemote {
    /** The latest paid-until time (ms) recorded for the number, or null when none is. */
    suspend fun expiryForPhone(mobile: String): Long? = withContext(Dispatchers.IO) {
        val phone = URLEncoder.encode(SupabaseAuthRemote.normalizePhone(mobile), "UTF-8")
        val rows = SupabaseAuthRemote().requestJson(
            "rest/v1/subscriptions?phone=eq.$phone&select=paid_until&order=paid_until.desc&limit=1",
            "GET", null, null,
        ) as JSONArray
        if (rows.length() == 0) null else rows.getJSONObject(0).getLong("paid_until")
    }
}
