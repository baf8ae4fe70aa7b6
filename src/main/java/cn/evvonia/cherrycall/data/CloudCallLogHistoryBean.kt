/*
 * Holds one call record from a call-log history response, with Gson mapping the snake_case JSON
 * keys onto these fields; every field is a string that defaults to empty except the video flag,
 * which defaults to "disabled".
 */
package cn.evvonia.cherrycall.data

import com.google.gson.annotations.SerializedName

data class CloudCallLogHistoryBean(
        val uuid: String="",
        @SerializedName("caller_id_name") val callerIdName: String="",
        @SerializedName("caller_id_number") val callerIdNumber: String="",
        @SerializedName("destination_number") val destinationNumber: String="",
        @SerializedName("start_stamp") val startStamp: String="",
        @SerializedName("answer_stamp") val answerStamp: String="",
        val billsec: String="",
        val billsec_min: String="",
        @SerializedName("hangup_cause") val hangupCause: String="",
        //挂断原因
        @SerializedName("sip_hangup_disposition") val sipHangupDisposition: String="",
        //b_leg_uuid 会话的uuid
        @SerializedName("bleg_uuid") val blegUuid: String="",
        //视频是否开启
        val video_media_flow:String="disabled",
        )
