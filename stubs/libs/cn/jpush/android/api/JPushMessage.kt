// Stand-in for JPush's JPushMessage (cn.jiguang.sdk:jpush): the app only passes it on to super.
package cn.jpush.android.api

class JPushMessage
