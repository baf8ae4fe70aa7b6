/*
 * Provides shortcuts that forward to LogUtil's level-filtered methods with the default tag
 * CherrySip. The JvmName annotations keep the plain functions from clashing with the String
 * extensions, which compile to the same JVM signatures.
 */
@file:JvmName("LogUtilKt")

package com.evvonia.cherrysip.util

fun String.logD(tag: String = "CherrySip") = LogUtil.d(tag, this)
fun String.logI(tag: String = "CherrySip") = LogUtil.i(tag, this)
fun String.logW(tag: String = "CherrySip") = LogUtil.w(tag, this)
fun String.logE(tag: String = "CherrySip") = LogUtil.e(tag, this)

@JvmName("logDMsg")
fun logD(msg: String, tag: String = "CherrySip") = LogUtil.d(tag, msg)
@JvmName("logIMsg")
fun logI(msg: String, tag: String = "CherrySip") = LogUtil.i(tag, msg)
@JvmName("logWMsg")
fun logW(msg: String, tag: String = "CherrySip") = LogUtil.w(tag, msg)
@JvmName("logEMsg")
fun logE(msg: String, tag: String = "CherrySip") = LogUtil.e(tag, msg)
