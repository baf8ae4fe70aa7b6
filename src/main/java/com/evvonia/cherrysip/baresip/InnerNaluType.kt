/*
 * Classifies an inner NAL unit, with catch-all values for unknown, other and error.
 */
package com.evvonia.cherrysip.baresip

enum class InnerNaluType {
    UNKNOWN,

    IDR,

    NON_IDR,

    SPS,

    PPS,

    SEI,

    OTHER,

    ERROR

}
