/*
 * Room DAO for call_history; most reads filter on localAccountExtn and sort newest first by
 * startTime. observeByExtn returns a Flow that Room re-queries whenever the table changes, while
 * the suspend methods run once per call.
 */
package cn.evvonia.cherrycall.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CallHistoryDao {
    @Query("SELECT * FROM call_history WHERE localAccountExtn = :localAccountExtn ORDER BY startTime DESC")
    fun observeByExtn(localAccountExtn: String): Flow<List<CallHistory>>

    @Query("SELECT * FROM call_history")
    suspend fun getAll(): List<CallHistory>

    @Query("SELECT * FROM call_history WHERE localAccountExtn = :localAccountExtn ORDER BY startTime DESC")
    suspend fun getByExtn(localAccountExtn: String): List<CallHistory>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM call_history WHERE id = :id")
    suspend fun getById(id: Int): CallHistory?

    @Insert
    suspend fun insert(callHistory: CallHistory): Long

    /**
     * Matches by primary key and returns the number of rows changed, 0 when the id is absent.
     */
    @Update
    suspend fun update(callHistory: CallHistory): Int

    @Query("DELETE FROM call_history WHERE id = :id")
    suspend fun deleteById(id: Int): Int

    /**
     * Returns the deleted row count; the match on localAccountExtn is exact.
     */
    @Query("DELETE FROM call_history WHERE localAccountExtn = :localAccountExtn")
    suspend fun deleteAllByExtn(localAccountExtn: String): Int

    @Query("SELECT * FROM call_history WHERE localAccountExtn = :localAccountExtn AND callState = :callState ORDER BY startTime DESC")
    suspend fun getByExtnAndState(localAccountExtn: String, callState: Int): List<CallHistory>
}
