/*
 * Error holding a code, message, token-expiry flag and errorText.
 */
package cn.evvonia.cherrycall.data

class CherryCallException(
    var errorCode: Int = 0,
    var errorMsg: String = "",
    var tokenExpired: Boolean = false
) : Exception() {
    var errorText: String = ""
}
