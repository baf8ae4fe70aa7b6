/*
 * Holds nullable success data, or a CherryCallException whose Error fits any T.
 */
package cn.evvonia.cherrycall.data

sealed class ResultWrapper<out T> {
    data class Success<out T>(val data: T?) : ResultWrapper<T>()
    data class Error(val exception: CherryCallException) : ResultWrapper<Nothing>()
}
