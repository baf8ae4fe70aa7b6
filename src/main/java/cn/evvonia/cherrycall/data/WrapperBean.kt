/*
 * Pairs a reassignable payload of any type with a reassignable Long time.
 */
package cn.evvonia.cherrycall.data

data class WrapperBean<T>(
    var data: T,
    var time: Long
)
