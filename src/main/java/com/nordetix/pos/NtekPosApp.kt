package com.nordetix.pos

import android.app.Application
import androidx.work.Configuration
import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.sync.SyncWorker

class NtekPosApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    // On-demand WorkManager initialization, so SyncWorker can be enqueued without the manifest's
    // startup provider.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Assigned before sync work is enqueued; reading the lateinit container earlier throws
        // UninitializedPropertyAccessException.
        container = AppContainer(this)

        SyncWorker.enqueue(this)
    }
}
