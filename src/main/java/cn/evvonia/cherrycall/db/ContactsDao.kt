/*
 * Room data-access interface for the contacts table, filtering reads by account id or SIP address;
 * Room generates the implementation and every method suspends.
 */
package cn.evvonia.cherrycall.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ContactsDao {

    @Query("SELECT * FROM contacts where accountId = :accountId")
    suspend fun getAllContacts(accountId: Int): List<Contact>

    @Query("SELECT * FROM contacts where id = :contactId and accountId = :accountId")
    suspend fun getContactById(accountId: Int, contactId: Int): Contact

    @Query("SELECT * FROM contacts where sipAddress = :sipAddress")
    suspend fun searchBySipAddress(sipAddress: String): List<Contact>

    /**
     * REPLACE means inserting a contact whose id already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: Contact): Long

    /**
     * Uses the default conflict strategy, so a duplicate key makes the call fail.
     */
    @Insert
    suspend fun insertContacts(users: List<Contact>): List<Long>

    @Update
    suspend fun update(contact: Contact): Int
}
