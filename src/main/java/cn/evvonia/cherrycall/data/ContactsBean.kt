/*
 * Holds one contact record for JSON parsing with Gson, where @SerializedName maps snake_case keys
 * such as birth_day onto camelCase properties.
 */
package cn.evvonia.cherrycall.data

import com.google.gson.annotations.SerializedName

data class ContactsBean(
    val id: Int = 0,
    @SerializedName("birth_day")
    val birthDay: String = "",
    val gender: String = "",
    val company: String = "",
    @SerializedName("deleted_at")
    val deletedAt: String = "",
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("created_at")
    val createdAt: String = "",
    val phone: String = "",
    @SerializedName("authority_flag")
    val authorityFlag: String = "",
    val address: String = "",
    val email: String = "",
    val name: String = "",
    val description: String = "",
    val qq: String = "",
    @Transient
    var sort_key: String = "",
)
