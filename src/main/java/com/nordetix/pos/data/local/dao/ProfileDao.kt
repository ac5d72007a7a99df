/*
 * Looks up user profiles by id, email or phone, lists a store's team, and writes with
 * replace-on-conflict. Rows whose role is 'admin' are set apart: staff excludes them, storeAdmin
 * returns one, and observeStaff includes them.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.Profile
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getById(id: String): Profile?

    @Query("SELECT * FROM profiles WHERE email = :email COLLATE NOCASE LIMIT 1")
    suspend fun getByEmail(email: String): Profile?

    @Query("SELECT * FROM profiles WHERE mobileNumber = :mobile LIMIT 1")
    suspend fun getByMobile(mobile: String): Profile?

    @Query(
        "SELECT * FROM profiles WHERE mobileNumber IN (:mobile, :international, :national) LIMIT 1",
    )
    /**
     * Matches whichever of the three spellings of one number is stored; if several rows match,
     * LIMIT 1 picks one with no set order.
     */
    suspend fun getByPhoneVariants(mobile: String, international: String, national: String): Profile?

    @Query("SELECT * FROM profiles WHERE role = 'admin'")
    suspend fun allAdmins(): List<Profile>

    /** Team members linked to a store. */
    @Query("SELECT * FROM profiles WHERE storeId = :storeId ORDER BY role, firstName")
    fun observeStaff(storeId: String): Flow<List<Profile>>

    /**
     * Same rows as observeStaff, read once and unordered.
     */
    @Query("SELECT * FROM profiles WHERE storeId = :storeId")
    suspend fun allForStore(storeId: String): List<Profile>

    @Query("SELECT * FROM profiles WHERE storeId = :storeId AND role != 'admin'")
    suspend fun staff(storeId: String): List<Profile>

    /**
     * If a store has more than one admin row, only one comes back, with no guaranteed choice.
     */
    @Query("SELECT * FROM profiles WHERE storeId = :storeId AND role = 'admin' LIMIT 1")
    suspend fun storeAdmin(storeId: String): Profile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: Profile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(profiles: List<Profile>)

    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM profiles WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("UPDATE profiles SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)

    @Delete
    suspend fun delete(profile: Profile)
}
