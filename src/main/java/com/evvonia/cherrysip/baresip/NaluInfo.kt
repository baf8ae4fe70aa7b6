/*
 * Mutable description of one NAL unit; every field defaults to unknown, zero or false.
 */
package com.evvonia.cherrysip.baresip

data class NaluInfo(var type: NaluType = NaluType.UNKNOWN,
                    var rawType: Int = 0,
                    var isFuAStart: Boolean = false,
                    var isFuAEnd: Boolean = false,
                    var innerType: InnerNaluType = InnerNaluType.UNKNOWN
)
