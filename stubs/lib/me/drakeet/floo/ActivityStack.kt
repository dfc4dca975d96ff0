// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The app's open Activities, oldest first, kept through the Application's lifecycle callbacks.
 */
internal object ActivityStack : Application.ActivityLifecycleCallbacks {
    private val stack = mutableListOf<Activity>()
    val pendingResults = mutableMapOf<Activity, Any?>()

    fun activities(): List<Activity> = stack.toList()

    fun clear() {
        stack.clear()
        pendingResults.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        stack.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        if (pendingResults.containsKey(activity)) {
            val result = pendingResults.remove(activity)
            (activity as? StackCallback)?.onReceivedResult(result)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        stack.remove(activity)
        pendingResults.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
