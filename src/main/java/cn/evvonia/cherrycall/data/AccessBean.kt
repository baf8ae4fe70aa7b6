/*
 * Holds a status code plus nullable user, token, refresh-token and expiry fields.
 */
package cn.evvonia.cherrycall.data

data class AccessBean(
    val code: Int,
    val user_id: Int?,
    val token: String?,
    val refresh_token: String?,
    val currentAuthority: String ?,

    val name: String?,
    val extn: String?,
    val expires : Long ?
) {
}
