/*
 * Turns integer call-clear reason codes into named enum entries, falling back to the unknown
 * reason when a code has no match.
 */
package com.evvonia.cherrysip

object H323Api {
    enum class OOCallClearReason(val value: Int) {
        OO_REASON_UNKNOWN(0),
        OO_REASON_INVALIDMESSAGE(1),
        OO_REASON_TRANSPORTFAILURE(2),
        OO_REASON_NOROUTE(3),
        OO_REASON_NOUSER(4),
        OO_REASON_NOBW(5),
        OO_REASON_GK_NOCALLEDUSER(6),
        OO_REASON_GK_NOCALLERUSER(7),
        OO_REASON_GK_NORESOURCES(8),
        OO_REASON_GK_UNREACHABLE(9),
        OO_REASON_GK_CLEARED(10),
        OO_REASON_NOCOMMON_CAPABILITIES(11),
        OO_REASON_REMOTE_FWDED(12),
        OO_REASON_LOCAL_FWDED(13),
        OO_REASON_REMOTE_CLEARED(14),
        OO_REASON_LOCAL_CLEARED(15),
        OO_REASON_REMOTE_BUSY(16),
        OO_REASON_LOCAL_BUSY(17),
        OO_REASON_REMOTE_NOANSWER(18),
        OO_REASON_LOCAL_NOTANSWERED(19),
        OO_REASON_REMOTE_REJECTED(20),
        OO_REASON_LOCAL_REJECTED(21),
        OO_REASON_REMOTE_CONGESTED(22),
        OO_REASON_LOCAL_CONGESTED(23);

        companion object {
            /**
             * Built once from all entries and keyed by their numeric value, so each lookup is a
             * single map access.
             */
            private val map = entries.associateBy(OOCallClearReason::value)
            /**
             * For example, fromInt(16) returns OO_REASON_REMOTE_BUSY, while 24 or -1 have no entry
             * and return OO_REASON_UNKNOWN instead of null.
             */
            fun fromInt(type: Int) = map[type] ?: OO_REASON_UNKNOWN
        }
    }

}
