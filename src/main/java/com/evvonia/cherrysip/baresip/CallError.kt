/*
 * Carries one call error: the callp value, numeric code and message.
 */
package com.evvonia.cherrysip.baresip

data class CallError(val callp: Long, val errCode: Int, val errMsg: String)
