/*
 * Holds the data for one notification; only title can be reassigned after creation.
 */
package cn.evvonia.cherrycall.ui.home

data class NotificationBean(
    var title: String,
    val type: NotificationType,
    val number: String,
    val name: String,
    val from: String,
    val isVideoCall: Boolean = false,
    val isLocalCall: Boolean = false,
    val callIp: String = "",
    val fromJPush: Boolean = false
)
