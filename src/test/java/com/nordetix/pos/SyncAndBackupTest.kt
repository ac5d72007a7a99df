/*
 * Checks cloud sync, announcements and store backup against SupabaseStub, using a fresh in-memory
 * Room database as a second device. The tests cover a sale uploading and products downloading, a
 * failed sync leaving the sale pending, and an acknowledged announcement staying hidden for a new
 * RemoteMessages. They also cover a full store restore, a sale made during the product upload, and
 * SyncWorker's result with and without a session. Some tests break the session's tokens to force
 * remote failures.
 */
package com.nordetix.pos

import androidx.room.Room
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.nordetix.pos.data.StoreCloudBackup
import com.nordetix.pos.data.local.AppDatabase
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockType
import com.nordetix.pos.sync.SupabaseRemote
import com.nordetix.pos.stubs.SupabaseStub
import com.nordetix.pos.sync.SupabaseRestRemote
import com.nordetix.pos.sync.SyncManager
import com.nordetix.pos.sync.SyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncAndBackupTest {
    /**
     * Each call builds a new, empty in-memory database, so nothing carries over between devices or
     * tests.
     */
    private fun secondDevice() = Room.inMemoryDatabaseBuilder(app(), AppDatabase::class.java).build()

    @Test
    fun aSaleReachesTheCloudAndProductsReachASecondDevice() {
        val vm = registeredShop()
        val tea = vm.addProduct("Tea", 2.0, 10.0)
        val saleId = vm.sell(tea, 1.0)
        runBlocking { vm.syncNow() }
        assertEquals("Cloud sync complete", vm.toast.value)
        assertTrue(SupabaseStub.rows("sales").any { it.getString("id") == saleId })
        // After a successful push, no sale is left unsynced.
        assertEquals(0, runBlocking { vm.c.db.saleDao().unsyncedCount() })

        val other = secondDevice()
        // The second device pulls products from the cloud, using a remote built on the first
        // device's session.
        runBlocking { SyncManager(other.productDao(), other.saleDao(), SupabaseRestRemote(vm.session)).syncAll() }
        assertEquals(listOf("Tea"), runBlocking { other.productDao().allForStore(vm.session.storeId!!) }.map { it.name })
    }

    @Test
    fun aFailedSyncKeepsTheSalePendingAndAnAcknowledgedNoticeStaysGone() {
        val vm = registeredShop()
        val tea = vm.addProduct("Tea", 2.0, 10.0)
        // An invalid access token with no refresh token makes every remote call fail, with nothing
        // to renew it.
        vm.session.accessToken = "not-a-token"
        vm.session.refreshToken = null
        vm.sell(tea, 1.0)
        runBlocking { vm.syncNow() }
        assertTrue(vm.toast.value!!.startsWith("Cloud sync will retry: "))
        // The failed sale stays unsynced, so the next sync will try it again.
        assertEquals(1, runBlocking { vm.c.db.saleDao().unsyncedCount() })

        val notice = org.json.JSONObject().put("id", "n-1").put("title", "Holiday hours").put("message", "Closed Monday")
            .put("dismissible", true).put("button_text", "OK").put("created_at", 1)
        SupabaseStub.rows("announcements").add(notice)
        // The announcement row sits in the stub's shared table, so finally removes it even if an
        // assertion fails.
        try {
            val messages = com.nordetix.pos.data.RemoteMessages(app())
            runBlocking { messages.checkOnce() }
            assertEquals("Holiday hours", messages.state.value.announcement?.title)
            messages.acknowledge()
            // A new RemoteMessages on the same context still hides the acknowledged notice, so the
            // acknowledgement outlives the instance.
            val afterRestart = com.nordetix.pos.data.RemoteMessages(app())
            runBlocking { afterRestart.checkOnce() }
            assertEquals(null, afterRestart.state.value.announcement)
        } finally {
            SupabaseStub.rows("announcements").remove(notice)
        }
    }

    @Test
    fun aSecondDeviceRestoresTheStore() {
        val vm = registeredShop()
        val soap = vm.addProduct("Soap", 3.0, 10.0)
        vm.addClient("Tendai", "Moyo", "0771111111")
        vm.addExpense("Rent", 4.0, "")
        val saleId = vm.sell(soap, 2.0)
        settle { vm.clients.value.isNotEmpty() && vm.expenses.value.isNotEmpty() }
        val profile = runBlocking { vm.c.db.profileDao().getById(vm.session.userId!!) }!!
        // The first device's backup runs restoreAndPublish before the second device restores from
        // the same profile and token.
        runBlocking { vm.c.cloudBackup.restoreAndPublish(profile, vm.session.accessToken!!) }

        val other = secondDevice()
        runBlocking { StoreCloudBackup(other).restoreAndPublish(profile, vm.session.accessToken!!) }
        val storeId = profile.storeId
        runBlocking {
            // 10 soaps minus the 2 sold leaves 8.
            assertEquals(8.0, other.productDao().allForStore(storeId).single().quantity, 0.0)
            assertEquals(saleId, other.saleDao().salesForStore(storeId).single().id)
            assertEquals(1, other.saleDao().getItemsForSale(saleId).size)
            assertEquals("Tendai", other.creditClientDao().allForStore(storeId).single().firstName)
            assertEquals(4.0, other.expenseDao().forStore(storeId).single().amount, 0.0)
            // Two movements come back: one from adding the product and one from the sale.
            assertEquals(2, other.stockMovementDao().forStore(storeId).size)
        }
    }

    @Test
    fun aSaleDuringTheProductUploadKeepsItsStockChange() = runBlocking {
        val db = secondDevice()
        // The product starts at quantity 10 with updatedAt 1 and is not yet in the fake cloud.
        db.productDao().upsert(Product("p1", "s1", "Tea", null, price = 2.0, stockType = StockType.UNIT, quantity = 10.0, lowStockThreshold = 2.0, updatedAt = 1))
        var cloud = emptyList<Product>()
        val remote = object : SupabaseRemote {
            // The fake records the upload as the cloud copy, then adjusts p1 by −1 while the
            // upload is still in progress, as a sale would.
            override suspend fun upsertProducts(products: List<Product>) { cloud = products; db.productDao().adjustQuantity("p1", -1.0, 2) }
            override suspend fun upsertSale(sale: Sale, items: List<SaleItem>) = Unit
            override suspend fun fetchUpdatedProducts() = cloud
            override fun canPushProducts() = true
        }
        SyncManager(db.productDao(), db.saleDao(), remote).syncAll()
        val tea = db.productDao().getById("p1")!!
        // The fetched cloud copy still says 10, but the local 9 survives and p1 stays unsynced, so
        // the sale's change goes up on a later sync.
        assertEquals(9.0, tea.quantity, 0.0)
        assertEquals(false, tea.isSynced)
    }

    @Test
    fun syncWorkerSucceedsLoggedOutRetriesWithoutATokenAndSyncsWithOne() {
        // Each call builds a new SyncWorker and runs doWork directly.
        fun work() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app()).build().doWork() }
        // With no one signed in, the worker has nothing to do and succeeds.
        assertTrue(work() is ListenableWorker.Result.Success)
        val vm = registeredShop()
        assertTrue(work() is ListenableWorker.Result.Success)
        vm.session.accessToken = "not-a-token"
        vm.session.refreshToken = null
        // With a broken token and no refresh token, the worker asks to retry instead of failing.
        assertTrue(work() is ListenableWorker.Result.Retry)
    }
}
