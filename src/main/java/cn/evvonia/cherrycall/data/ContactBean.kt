package cn.evvonia.cherrycall.data

import com.google.gson.annotations.SerializedName

/**
 * Description：Xswitchara联系人
 */
data class ContactBean(
        val id: String ="",
        val name: String = "",
        @SerializedName("extn") val number: String = "",
        val status: String = "",
        val domain: String = "",
        //在列表中是否被选中
        @Transient
        var selected:Boolean=false,
        // 是否是本机分机
        @Transient
        var isLocal:Boolean=false,
        // 邀请类型
        @Transient
        var inviteType:String="users",
        //存放ip
        @Transient
        var ip:String="",

        // 排序关键字
        @Transient
        var sort_key:String="",
)
