/*
 * Enumerates H.323 alias kinds with integer codes; fromInt maps a code back and returns UNKNOWN
 * for any unmatched code, such as 0.
 */
package com.evvonia.cherrysip.baresip

enum class H323AliasType(val value: Int) {
    DIALED_DIGITS(1),
    H323_ID(2),
    URL_ID(3),
    TRANSPORT_ID(4),
    EMAIL_ID(5),
    PARTY_NUMBER(6),
    MOBILE_UIM(7),
    ISUP_NUMBER(8),
    EXT_ELEM1(9),
    UNKNOWN(-1);
    companion object {
        fun fromInt(value: Int): H323AliasType = entries.firstOrNull { it.value == value }?: UNKNOWN
    }
}
