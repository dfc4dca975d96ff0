/*
 * Tracks live activities in creation order through application lifecycle callbacks, so isFront can
 * ask whether the newest one is at least STARTED. register must run once, or the list stays empty
 * and isFront returns false.
 */
package app.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import java.util.LinkedList

object ActivityStack {
	
	private val activities = LinkedList<Activity>()
	
	fun register(application: Application) {
		application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
	}
	
	fun isFront(): Boolean {
		// This is the most recently created live activity, not necessarily the visible one; a
		// non-ComponentActivity yields false.
		return activities.lastOrNull()?.let {
			it as? ComponentActivity
		}?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: false
	}
	
	private val lifecycleCallbacks =  object : Application.ActivityLifecycleCallbacks {
		override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
			activities.add(activity)
		}
		
		override fun onActivityStarted(activity: Activity) {
		}
		
		override fun onActivityResumed(activity: Activity) {
		}
		
		override fun onActivityPaused(activity: Activity) {
		}
		
		override fun onActivityStopped(activity: Activity) {
		}
		
		override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
		}
		
		override fun onActivityDestroyed(activity: Activity) {
			activities.remove(activity)
		}
	}
}
