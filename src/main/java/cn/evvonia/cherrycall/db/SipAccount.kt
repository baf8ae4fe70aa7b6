/*
 * Room entity for the account table, one row per SIP account's registration settings; id defaults
 * to 0 so Room assigns a key on insert, and port is stored as text.
 */
package cn.evvonia.cherrycall.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "account")
data class SipAccount(
    @PrimaryKey (autoGenerate = true) val id: Int = 0,
    @ColumnInfo val registerName: String = "",
    @ColumnInfo val account: String = "",
    @ColumnInfo val password: String = "",
    @ColumnInfo val domain: String = "",
    @ColumnInfo val server: String = "",
    @ColumnInfo val port: String = "",
    @ColumnInfo val autoRegister: Boolean = true,
    @ColumnInfo val fromUser: Boolean = false,
    @ColumnInfo val transport: String = "udp"
)
