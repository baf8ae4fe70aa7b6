/*
 * Carries one extension's account details for a user_id.
 */
package cn.evvonia.cherrycall.data

/**
 * No defaults, so every field must be supplied.
 */
data class ExtensionsBean(
    val user_id: Int,
    val extn: String,
    val name: String,
    val password: String,
    val domain: String
)
