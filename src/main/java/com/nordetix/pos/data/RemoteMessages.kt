package com.nordetix.pos.data

import android.content.Context
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The newest app update and the latest announcement published in Supabase (app_updates,
 * announcements). An update shows only when newer than the installed version; an announcement
 * shows until it is acknowledged on this device.
 */
class RemoteMessages(context: Context) {
    data class State(val update: AppUpdate? = null, val announcement: AppAnnouncement? = null)

    private val prefs = context.applicationContext.getSharedPreferences("ntek360_messages", Context.MODE_PRIVATE)
    private val installedVersion = PackageInfoCompat.getLongVersionCode(
        context.packageManager.getPackageInfo(context.packageName, 0),
    )
    private val remote = SupabaseAuthRemote()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** Reads both tables once; a failed read shows nothing. */
    suspend fun checkOnce() {
        val update = runCatching { latestUpdate() }.getOrNull()
        val announcement = runCatching { latestAnnouncement() }.getOrNull()
        _state.value = State(update, announcement)
    }

    /** Hides a normal update until the next check. */
    fun later() {
        _state.value = _state.value.copy(update = null)
    }

    fun acknowledge() {
        _state.value.announcement?.let { prefs.edit { putBoolean("ack_${it.id}", true) } }
        _state.value = _state.value.copy(announcement = null)
    }

    private suspend fun latestUpdate(): AppUpdate? = withContext(Dispatchers.IO) {
        val rows = remote.requestJson("rest/v1/app_updates?select=*&order=version_code.desc&limit=1", "GET", null, null) as JSONArray
        val row = rows.optJSONObject(0) ?: return@withContext null
        AppUpdate(
            versionCode = row.getLong("version_code"),
            versionName = row.optString("version_name"),
            title = row.optString("title", "Update available"),
            message = row.optString("message"),
            apkUrl = row.optString("apk_url"),
            forced = row.optBoolean("forced"),
        ).takeIf { it.versionCode > installedVersion }
    }

    private suspend fun latestAnnouncement(): AppAnnouncement? = withContext(Dispatchers.IO) {
        val rows = remote.requestJson("rest/v1/announcements?select=*&order=created_at.desc&limit=1", "GET", null, null) as JSONArray
        val row = rows.optJSONObject(0) ?: return@withContext null
        AppAnnouncement(
            id = row.getString("id"),
            title = row.optString("title"),
            message = row.optString("message"),
            dismissible = row.optBoolean("dismissible", true),
            buttonText = row.optString("button_text", "OK"),
        ).takeIf { !prefs.getBoolean("ack_${it.id}", false) }
    }
}
