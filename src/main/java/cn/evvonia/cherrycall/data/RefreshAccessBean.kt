/*
 * Holds a token, a refresh token and an expiry; each may be null.
 */
package cn.evvonia.cherrycall.data

data class RefreshAccessBean(
    val token: String?,
    val refresh_token: String?,
    val expires: Long?
)
