/*
 * Room row for one call in call_history, with computed views for talk time, direction and a day
 * label used to group entries.
 */
package cn.evvonia.cherrycall.db

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import androidx.room.Entity
import androidx.room.PrimaryKey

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
) {
    /** The talk time in ms: from answer to end, 0 for a call never answered. */
    fun getCallDuration(): Long = answerTime?.let { endTime - it } ?: 0L

    val date: Long get() = startTime

    val incoming: Boolean get() = !isOutBound

    /** The day of startTime: 今天/昨天/明天 (today/yesterday/tomorrow), else yyyy-M-d. */
    val timeGroup: String
        get() {
            // Converts the epoch-millisecond startTime to a calendar day in the device's time
            // zone.
            val day = LocalDate.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault())
            // Counts days from today to the call's day, so a call started yesterday gives -1; any
            // other difference falls to the numeric label, whose month and day are not
            // zero-padded.
            return when (ChronoUnit.DAYS.between(LocalDate.now(), day)) {
                0L -> "今天"
                -1L -> "昨天"
                1L -> "明天"
                else -> "${day.year}-${day.monthValue}-${day.dayOfMonth}"
            }
        }
}
