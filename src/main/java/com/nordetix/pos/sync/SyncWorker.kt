/*
 * Runs a periodic background sync: for a logged-in session with a usable access token, it syncs
 * products and sales, then, for admins, restores and publishes the store backup. Any exception
 * reports retry, so WorkManager runs the job again later.
 */
package com.nordetix.pos.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.nordetix.pos.NtekPosApp
import java.util.concurrent.TimeUnit

class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as NtekPosApp
        return try {
            val container = app.container
            val session = container.session
            // A logged-out session ends as success, not retry, and waits for the next period.
            if (!session.isLoggedIn) return Result.success()
            // With no token, the job reports retry so it runs again later.
            val token = container.authRemote.validAccessToken(session) ?: return Result.retry()
            container.syncManager.syncAll()
            // Only admins restore and publish the store backup
            if (session.isAdmin) {
                // A null userId or a missing profile skips the backup, yet the run still succeeds.
                val profile = session.userId?.let { container.db.profileDao().getById(it) }
                if (profile != null) {
                    container.cloudBackup.restoreAndPublish(profile, token)
                }
            }
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        fun enqueue(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an existing schedule alone, so repeated enqueue calls don't reset its
            // timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "ntek360-sync",
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
