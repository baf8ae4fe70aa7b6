// Stand-in for JPush's CmdMessage (cn.jiguang.sdk:jpush): the app only logs it.
package cn.jpush.android.api

class CmdMessage
