/*
 * Room row in the contacts table, linked to an account by accountId; id 0 lets Room assign the key
 * on insert.
 */
package cn.evvonia.cherrycall.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val accountId: Int,
    val name: String,
    val isRemote: Boolean = true,
    val sipAddress: String,
    val h323Address: String,
    val extraValue: String = ""
)
