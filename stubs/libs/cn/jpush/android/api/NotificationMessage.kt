// Stand-in for JPush's NotificationMessage (cn.jiguang.sdk:jpush): only the fields the app reads.
package cn.jpush.android.api

class NotificationMessage {
    var notificationId: Int = 0
    var notificationExtras: String? = null
}
