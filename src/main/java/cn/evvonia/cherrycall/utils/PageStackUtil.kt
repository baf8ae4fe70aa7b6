package cn.evvonia.cherrycall.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

/**
 * Tracks the app's activities and keeps their stack under LAST_PAGE_STACK, so a later start can
 * bring the same pages back.
 */
object PageStackUtil {
    private val stack = mutableListOf<Activity>()

    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                stack.add(activity)
                save()
            }

            override fun onActivityDestroyed(activity: Activity) {
                stack.remove(activity)
                // A process that dies keeps the saved stack; pages the user closed leave it.
                if (activity.isFinishing) save()
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    private fun save() {
        putInSp(stack.joinToString(",") { it.javaClass.name }, CherryCallConstants.LAST_PAGE_STACK)
    }

    fun isTopActivity(cls: Class<*>): Boolean = stack.lastOrNull()?.javaClass == cls

    /** Forgets the pages so far and the saved stack, so the next start opens fresh. */
    fun clear() {
        stack.clear()
        SPUtil.removeString(CherryCallConstants.LAST_PAGE_STACK)
    }

    /** Starts the saved pages above [activity] in their order; false when none was saved. */
    fun restore(activity: Activity): Boolean {
        val intents = getStringInSp(CherryCallConstants.LAST_PAGE_STACK).split(",")
            .filter { it.isNotBlank() && it != activity.javaClass.name }
            .map { Intent().setClassName(activity, it) }
        if (intents.isEmpty()) return false
        activity.startActivities(intents.toTypedArray())
        return true
    }
}
