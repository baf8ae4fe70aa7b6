/*
 * Lists the four kinds of notification a NotificationBean can carry.
 */
package cn.evvonia.cherrycall.ui.home

enum class NotificationType {
    INVITE_MEETING,
    ATTEND_MEETING,
    HOST_MEETING,
    RECEIVE_CALL
}
