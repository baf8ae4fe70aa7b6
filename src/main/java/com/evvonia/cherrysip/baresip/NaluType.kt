/*
 * Classifies an outer NAL unit, separating FU-A fragments from other unit kinds.
 */
package com.evvonia.cherrysip.baresip

enum class NaluType {
    UNKNOWN,

    NON_FU_A,

    FU_A,

    SPS,

    PPS,

    SEI,

    AUD,

    FILLER_DATA
}
