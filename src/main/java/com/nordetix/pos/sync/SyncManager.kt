package com.nordetix.pos.sync

import com.nordetix.pos.data.local.dao.ProductDao
import com.nordetix.pos.data.local.dao.SaleDao

class SyncManager(
    private val productDao: ProductDao,
    private val saleDao: SaleDao,
    private val remote: SupabaseRemote,
) {
    /**
     * Local changes are pushed before pulling, so pulled remote rows cannot overwrite products
     * still waiting to upload.
     */
    suspend fun syncAll() {
        if (remote.canPushProducts()) {
            pushUnsyncedProducts()
        }
        pushUnsyncedSales()
        pullProducts()
    }

    private suspend fun pushUnsyncedProducts() {
        val unsynced = productDao.getUnsyncedProducts()
        if (unsynced.isEmpty()) return
        remote.upsertProducts(unsynced)
        // Marks only rows still as uploaded: a sale or edit during the upload keeps its change
        // and stays pending.
        unsynced.forEach { productDao.markSynced(it.id, it.updatedAt) }
    }

    private suspend fun pushUnsyncedSales() {
        val pending = saleDao.getUnsyncedSales()
        // Each sale is marked synced only after its own upload; an exception stops the loop and
        // leaves the remaining sales pending.
        for (sale in pending) {
            val items = saleDao.getItemsForSale(sale.id)
            remote.upsertSale(sale, items)
            saleDao.markSynced(sale.id)
        }
    }

    private suspend fun pullProducts() {
        val remoteProducts = remote.fetchUpdatedProducts()
        // On a device that pushes, a row changed after its cloud copy was written (during the
        // upload) keeps its change; a cashier's device takes the cloud's rows as they come.
        if (remote.canPushProducts()) productDao.upsertIfNotOlder(remoteProducts) else productDao.upsertAll(remoteProducts)
    }
}
