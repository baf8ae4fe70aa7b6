/*
 * Holds one dialed number's call record. Gson maps the snake_case JSON keys onto camelCase
 * properties, and the status, cause, DTMF and timestamps are kept as unparsed strings.
 */
package cn.evvonia.cherrycall.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to an empty string, so Kotlin adds a no-arg constructor. Keys missing
 * from the JSON then read as empty rather than null.
 */
data class PreviewCallTaskNumberBean(
    val id: String = "",
    val uuid: String = "",
    @SerializedName("group_id") val groupId: String = "",
    @SerializedName("external_id") val externalId: String = "",
    @SerializedName("dest_number") val destNumber: String = "",
    @SerializedName("outbound_call") val outboundCall: String = "",
    @SerializedName("call_status") val callStatus: String = "",
    val cause: String = "",
    val dtmf: String = "",
    @SerializedName("call_start_time") val callStartTime: String = "",
    @SerializedName("call_answer_time") val callAnswerTime: String = "",
    @SerializedName("call_end_time") val callEndTime: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("updated_at") val updatedAt: String = "",
    @SerializedName("deleted_at") val deletedAt: String = ""
)
