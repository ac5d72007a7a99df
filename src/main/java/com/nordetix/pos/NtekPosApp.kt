package com.nordetix.pos

import android.app.Application
import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.sync.SyncWorker

class NtekPosApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()

        // Assigned before sync work is enqueued; reading the lateinit container earlier throws
        // UninitializedPropertyAccessException.
        container = AppContainer(this)

        SyncWorker.enqueue(this)
    }
}
