/*
 * Builds the shared services from one Context: a Room database file with its migration chain,
 * session and message stores, remote clients, cloud backup, a printer manager, and a sync manager
 * that takes the product and sale DAOs plus a REST remote built on the session store. It also
 * moves a locally created shop onto a cloud owner's store in one transaction, and offers id and
 * hash helpers.
 */
package com.nordetix.pos.data

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import com.nordetix.pos.data.local.AppDatabase
import com.nordetix.pos.data.local.MIGRATION_1_2
import com.nordetix.pos.data.local.MIGRATION_2_3
import com.nordetix.pos.data.local.MIGRATION_3_4
import com.nordetix.pos.data.local.MIGRATION_4_5
import com.nordetix.pos.data.local.MIGRATION_5_6
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.printer.BluetoothPrinterManager
import com.nordetix.pos.sync.SupabaseRestRemote
import com.nordetix.pos.sync.SyncManager
import java.security.MessageDigest
import java.util.UUID

class AppContainer(
    context: Context
) {
    /**
     * Using applicationContext keeps the database from holding an Activity; the migrations chain
     * versions 1 through 6 when an older file is opened.
     */
    val db: AppDatabase = Room.databaseBuilder(
        context.applicationContext,
        AppDatabase::class.java,
        "ntek360.db"
    )
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
        .build()

    val remoteMessages: RemoteMessages = RemoteMessages(context)
    val session: SessionStore = SessionStore(context)
    val authRemote: SupabaseAuthRemote = SupabaseAuthRemote()
    val cloudBackup = StoreCloudBackup(db)
    val subscriptionRemote = SubscriptionRemote()
    val printerManager: BluetoothPrinterManager = BluetoothPrinterManager(context)

    /**
     * The REST remote gets the same SessionStore instance held in session.
     */
    val syncManager: SyncManager = SyncManager(
        productDao = db.productDao(),
        saleDao = db.saleDao(),
        remote = SupabaseRestRemote(session)
    )

    suspend fun migrateLocalShop(
        oldStoreId: String,
        oldOwnerId: String,
        cloudOwner: Profile
    ) {
        // There is nothing to move when both ids already match the cloud owner.
        if (oldStoreId == cloudOwner.storeId && oldOwnerId == cloudOwner.id) return

        // withTransaction rolls back every step if any one throws, so no table is left split
        // between the old and new store id.
        db.withTransaction {
            db.productDao().migrateStore(oldStoreId, cloudOwner.storeId)
            db.saleDao().migrateStore(oldStoreId, cloudOwner.storeId)
            db.saleDao().markStoreBackedUp(cloudOwner.storeId)
            db.profileDao().migrateStore(oldStoreId, cloudOwner.storeId)
            db.creditClientDao().migrateStore(oldStoreId, cloudOwner.storeId)
            db.creditPaymentDao().migrateStore(oldStoreId, cloudOwner.storeId)
            db.expenseDao().migrateStore(oldStoreId, cloudOwner.storeId)
            db.purchaseDao().migrateStore(oldStoreId, cloudOwner.storeId)
            db.zimraSettingsDao().migrateStore(oldStoreId, cloudOwner.storeId)
            db.productTaxCodeDao().migrateStore(oldStoreId, cloudOwner.storeId)

            // The delete runs before the upsert, so when oldOwnerId equals cloudOwner.id (only the
            // store differed) the cloud row still ends up stored.
            db.profileDao().deleteById(oldOwnerId)
            db.profileDao().upsert(cloudOwner)
        }
    }

    companion object {
        fun uuid(): String = UUID.randomUUID().toString()

        fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            // This gives lowercase hex with two digits per byte, 64 characters in all; a byte of
            // -1 formats as ff.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
