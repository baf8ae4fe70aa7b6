// Stand-in for JPush's JCommonService (cn.jiguang.sdk:jcore): a plain Service the app subclasses.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
