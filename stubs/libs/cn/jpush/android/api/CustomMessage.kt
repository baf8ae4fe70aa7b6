// Stand-in for JPush's CustomMessage (cn.jiguang.sdk:jpush): the app only logs it.
package cn.jpush.android.api

class CustomMessage
