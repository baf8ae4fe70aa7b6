// Stand-in for JPush (cn.jiguang.sdk:jpush), an outside push service that can't be had here: only the
// members the app calls. init hands the app's manifest receiver a registration id, as the service would.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import cn.jpush.android.service.JPushMessageReceiver
import java.util.UUID

object JPushInterface {
    private const val ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE"

    @Volatile
    private var registrationId = ""

    fun setDebugMode(debug: Boolean) {}

    /** Keeps one id per install and reports it to the receiver declared for RECEIVER_MESSAGE. */
    fun init(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE)
        val id = prefs.getString("registration_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").take(19).also {
                prefs.edit().putString("registration_id", it).apply()
            }
        registrationId = id
        val intent = Intent(ACTION_RECEIVER_MESSAGE).setPackage(app.packageName).addCategory(app.packageName)
        val receivers = app.packageManager.queryBroadcastReceivers(intent, 0)
            .map { Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as JPushMessageReceiver }
        Handler(Looper.getMainLooper()).post { receivers.forEach { it.onRegister(app, id) } }
    }

    fun getRegistrationID(context: Context): String = registrationId

    fun deleteTags(context: Context, sequence: Int, tags: Set<String>) {}
}
