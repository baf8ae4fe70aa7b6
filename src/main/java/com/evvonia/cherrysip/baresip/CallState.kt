/*
 * Maps integer call-state codes 0 to 8 onto CallState entries in two ways: fromInt falls back to
 * UNKNOWN for any unlisted number, while fromIntOrNull returns null, so callers can tell a real
 * code 8 from an out-of-range value.
 */
package com.evvonia.cherrysip.baresip

enum class CallState {
    IDLE,
    INCOMING,
    OUTGOING,
    RINGING,
    EARLY,
    ESTABLISHED,
    TERMINATED,
    TRANSFER,
    UNKNOWN;

    companion object {
        /**
         * Example: fromInt(9) and fromInt(-1) both give UNKNOWN, the same as fromInt(8).
         */
        fun fromInt(value: Int): CallState = when(value) {
            0 -> IDLE
            1 -> INCOMING
            2 -> OUTGOING
            3 -> RINGING
            4 -> EARLY
            5 -> ESTABLISHED
            6 -> TERMINATED
            7 -> TRANSFER
            8 -> UNKNOWN
            else -> UNKNOWN
        }
        fun fromIntOrNull(value: Int): CallState? = when(value) {
            0 -> IDLE
            1 -> INCOMING
            2 -> OUTGOING
            3 -> RINGING
            4 -> EARLY
            5 -> ESTABLISHED
            6 -> TERMINATED
            7 -> TRANSFER
            8 -> UNKNOWN
            else -> null
        }
    }
}
