/*
 * Changes the signed-in user's password remotely, then stores the new session tokens and the new
 * password's SHA-256 hash on the local profile, reporting the result by toast.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.AppContainer

private class ChangePasswordAction(
    private val current: String,
    private val next: String,
    private val confirm: String,
    private val model: PosAppViewModel,
) {
    suspend operator fun invoke() {
        if (next.length < 6 || next != confirm) {
            model.toast.value = "Use at least 6 characters and confirm the new password"
            return
        }
        // With no signed-in user or no stored profile, this returns without showing any toast.
        val profile = model.session.userId?.let { model.c.db.profileDao().getById(it) } ?: return
        try {
            val auth = model.c.authRemote.changePassword(profile.email, current, next)
            // If changePassword throws, these writes are skipped and the tokens and local hash
            // stay unchanged.
            model.session.accessToken = auth.accessToken
            model.session.refreshToken = auth.refreshToken
            model.c.db.profileDao().upsert(
                profile.copy(passwordHash = AppContainer.sha256(next))
            )
            model.toast.value = "Password updated"
        } catch (e: Exception) {
            model.toast.value = e.message ?: "Password update failed"
        }
    }
}

internal suspend fun PosAppViewModel.changePasswordWork(current: String, next: String, confirm: String) =
    ChangePasswordAction(current, next, confirm, this)()
