/*
 * Defines the contract for a server response: a success flag, a code, a message and optional data,
 * plus a default conversion of the code and message into a CherryCallException.
 */
package cn.evvonia.cherrycall.base

import cn.evvonia.cherrycall.data.CherryCallException

interface BaseResponse<T> {

    fun isSuccess(): Boolean

    fun fetchCode(): Int

    fun fetchMsg(): String

    fun fetchData(): T?

    fun fetchException(): Exception {
        val e = CherryCallException()
        // fetchCode is read twice here, so implementations should return the same value on each
        // call.
        e.errorCode = fetchCode()
        e.errorMsg = fetchMsg()
        // A 401 code means the token has expired
        e.tokenExpired = fetchCode() == 401
        return e
    }


}
