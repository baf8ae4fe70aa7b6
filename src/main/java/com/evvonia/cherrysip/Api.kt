/*
 * Declares the native entry points, grouped by stack, user agent and account, call, and media
 * plumbing. It also holds enums that turn integer codes from native events into Kotlin values.
 * Handles returned here, such as those from ua_call_alloc, are passed back as the first argument
 * of later calls. The enums' lookup functions return null for a code they do not know, so callers
 * must handle that case.
 */
package com.evvonia.cherrysip

import android.view.Surface
import com.evvonia.cherrysip.baresip.CallEventType
import java.nio.ByteBuffer

/**
 * JNI face of libcherrysip. Pointers are native handles passed as Long (0 = none).
 */
object Api {

    /** BFCP floor request status (RFC 4582 RequestStatus). */
    enum class BfcpReqstat(val value: Int) {
        /**
         * These ints are the values fromValue matches against; changing one breaks the lookup.
         */
        PENDING(1),
        ACCEPTED(2),
        GRANTED(3),
        DENIED(4),
        CANCELLED(5),
        RELEASED(6),
        REVOKED(7);

        companion object {
            /**
             * Linear search over entries; for example, 3 gives GRANTED, while 0 or 8 gives null.
             */
            fun fromValue(value: Int): BfcpReqstat? = entries.firstOrNull { it.value == value }
        }
    }

    /**
     * An exhaustive when expression over the enum, so adding a status without a branch fails to
     * compile; each status maps to one CallEventType.
     */
    fun toCallEventType(status: BfcpReqstat): CallEventType = when (status) {
        BfcpReqstat.PENDING -> CallEventType.CALL_BFCP_PENDING
        BfcpReqstat.ACCEPTED -> CallEventType.CALL_BFCP_ACCEPTED
        BfcpReqstat.GRANTED -> CallEventType.CALL_BFCP_GRANTED
        BfcpReqstat.DENIED -> CallEventType.CALL_BFCP_DENIED
        BfcpReqstat.CANCELLED -> CallEventType.CALL_BFCP_CANCELLED
        BfcpReqstat.RELEASED -> CallEventType.CALL_BFCP_RELEASED
        BfcpReqstat.REVOKED -> CallEventType.CALL_BFCP_REVOKED
    }

    /** Native audio sample formats (re's enum aufmt), as sent in the fmt fields of events. */
    enum class AudioFormat(val value: Int) {
        /**
         * fromInt matches these values against the fmt fields sent from native code.
         */
        AUFMT_S16LE(0),
        AUFMT_PCMA(1),
        AUFMT_PCMU(2),
        AUFMT_FLOAT(3),
        AUFMT_S24_3LE(4),
        AUFMT_RAW(5);

        /**
         * Only float and packed 24-bit get their own Android encodings; S16LE, PCMA, PCMU and RAW
         * all fall to 16-bit PCM, so AUFMT_PCMU gives ENCODING_PCM_16BIT.
         */
        fun toAndroidEncoding(): Int = when (this) {
            AUFMT_FLOAT -> android.media.AudioFormat.ENCODING_PCM_FLOAT
            AUFMT_S24_3LE -> android.media.AudioFormat.ENCODING_PCM_24BIT_PACKED
            else -> android.media.AudioFormat.ENCODING_PCM_16BIT
        }

        companion object {
            /**
             * Returns null for unknown codes, for example 6 or -1.
             */
            fun fromInt(value: Int): AudioFormat? = entries.firstOrNull { it.value == value }
        }
    }

    /** One video codec entry for setVideoCodecs: codec name, its fmtp line and payload type (0 = native picks). */
    class CodecConfig(val name: String, val fmtp: String, val pt: Int)

    // Core / stack
    external fun baresip_command(cmd: String): String
    external fun net_debug()
    external fun module_load(name: String)
    /**
     * Takes the whole codec list at once as an array of CodecConfig.
     */
    external fun setVideoCodecs(codecs: Array<CodecConfig>)

    // UA / account / SIP message
    external fun ua_alloc(uri: String): Long
    external fun ua_register(uap: Long)
    external fun ua_unregister(uap: Long)
    external fun ua_destroy(uap: Long)
    /**
     * Returns a call handle; UserAgent.callAlloc passes a 0 result on to mean the call was not
     * created.
     */
    external fun ua_call_alloc(uap: Long, xcallp: Long, vidMode: Int): Long
    external fun ua_add_custom_hdr(uap: Long, name: String, value: String)
    external fun ua_rm_custom_hdr(uap: Long, name: String)
    external fun ua_account(uap: Long): Long
    external fun ua_accept(uap: Long, msgp: Long)
    external fun ua_answer(uap: Long, callp: Long, video: Int)
    external fun ua_hangup(uap: Long, callp: Long, code: Int, reason: String)
    external fun account_aor(accp: Long): String
    external fun account_auth_user(accp: Long): String
    external fun account_auth_pass(accp: Long): String
    external fun account_extra(accp: Long): String
    external fun account_video_codecs(accp: Long): String
    external fun account_set_auth_pass(accp: Long, pass: String)
    external fun sip_msg_xhdr(msgp: Long, name: String): String
    external fun sip_treply(msgp: Long, code: Int, reason: String)
    external fun bevent_stop(bevent: Long)

    // Call
    external fun call_connect(callp: Long, uri: String): Int
    external fun call_destroy(callp: Long)
    /**
     * Sets audio and video directions together in one call; call_set_video_direction changes video
     * alone.
     */
    external fun call_set_media_direction(callp: Long, adir: Int, vdir: Int)
    external fun call_audio_mute(callp: Long, mute: Boolean)
    external fun call_ismuted(callp: Long): Boolean
    /**
     * Sends one digit character; the Int is the native result.
     */
    external fun call_send_digit(callp: Long, digit: Char): Int
    external fun call_peername(callp: Long): String
    external fun call_remote_party_id(callp: Long): String
    external fun call_id(callp: Long): String
    external fun call_has_video(callp: Long): Boolean
    external fun call_video_enabled(callp: Long): Boolean
    external fun call_diverter_uri(callp: Long): String
    external fun call_sess_cmp(callp: Long, msgp: Long): Boolean
    external fun call_hold(callp: Long, hold: Boolean): Int
    external fun call_transfer(callp: Long, uri: String): Int
    external fun call_replace_transfer(heldCallp: Long, callp: Long): Boolean
    external fun call_notify_sipfrag(callp: Long, code: Int, reason: String)
    external fun call_modify(callp: Long)
    external fun call_set_video_direction(callp: Long, dir: Int)
    external fun call_set_video_local_direction(callp: Long, dir: Int)
    external fun call_get_media_estdir(callp: Long): String
    external fun call_set_audio_source(callp: Long, mod: String, dev: String): Int
    /**
     * Picks the camera by a front Boolean instead of a device name, unlike call_set_audio_source.
     */
    external fun call_set_video_source(callp: Long, front: Boolean): Int
    external fun call_start_video_display(callp: Long): Int
    external fun call_stop_video_display(callp: Long)
    external fun call_video_request_remote_frame(callp: Long)
    external fun call_duration(callp: Long): Int
    external fun call_state(callp: Long): Int
    external fun call_stats(callp: Long, stream: String): String
    external fun call_audio_codecs(callp: Long): String
    external fun call_video_codecs(callp: Long): String
    external fun call_replaces(callp: Long): Boolean

    // Media plumbing
    external fun get_call_by_video(vidp: Long, callps: LongArray): Long
    external fun get_call_by_audio(audp: Long, callps: LongArray): Long
    external fun is_video2(callp: Long, vidp: Long): Boolean
    external fun h264_frame_handler(srcp: Long, data: ByteBuffer, len: Int, ptsUs: Long, keyFrame: Boolean, last: Boolean)
    /**
     * Binds an Android Surface, plus its width and height, to a decoder handle.
     */
    external fun decoder_set_surface(decp: Long, surface: Surface, width: Int, height: Int)
    external fun decoder_operation(decp: Long, op: Int): String
    external fun ausrc_data(srcp: Long, data: ByteBuffer, len: Int)
    external fun device_audiodata(mixp: Long, data: ByteBuffer, len: Int)
}
