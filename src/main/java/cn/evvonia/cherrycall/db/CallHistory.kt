package cn.evvonia.cherrycall.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The defaults and nullability mirror the migrated columns: localDomain is NOT NULL with default
 * '', and answerTime is the only nullable column.
 */
@Entity(tableName = "call_history")
data class CallHistory(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val localAccountExtn: String,
    val localDomain: String = "",
    val remoteName: String,
    val remoteNumber: String,
    val isVideoCall: Boolean,
    val isOutBound: Boolean,
    val callState: Int,
    val startTime: Long,
    val answerTime: Long?,
    val endTime: Long
)
