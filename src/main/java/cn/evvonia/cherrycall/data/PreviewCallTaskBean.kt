/*
 * Gson model of one call task: the SerializedName annotations map snake_case JSON keys to
 * camelCase properties, and every value, times and counts included, stays a string defaulting to
 * empty.
 */
package cn.evvonia.cherrycall.data

import com.google.gson.annotations.SerializedName

data class PreviewCallTaskBean(
    val id: String = "",
    val name: String = "",
    val status: String = "",
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("calling_time")
    val callingTime: String = "",
    @SerializedName("done_total")
    val doneTotal: String = "",
    @SerializedName("disable_ring_back")
    val disableRingBack: String = "",
    @SerializedName("auto_record")
    val autoRecord: String = "",
    @SerializedName("deleted_at")
    val deletedAt: String = ""
)
