/*
 * Room data-access interface for the account table, whose methods the repository calls one for
 * one.
 */
package cn.evvonia.cherrycall.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SipAccountDao {

    @Query("SELECT * FROM account")
    suspend fun getAllAccount(): List<SipAccount>

    @Query("SELECT * FROM account where id = :id")
    suspend fun getAccount(id: Int): List<SipAccount>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(account: SipAccount): Long

    /**
     * Delete and update match by primary key and return the number of rows changed, so 0 means no
     * row had that id.
     */
    @Delete
    suspend fun delete(account: SipAccount): Int

    @Update
    suspend fun update(account: SipAccount): Int
}
