/*
 * Holds one contact's display name and phone number as a value pair.
 */
package cn.evvonia.cherrycall.ui.contacts

data class SystemContact(
    val name: String,
    val phone: String
)
