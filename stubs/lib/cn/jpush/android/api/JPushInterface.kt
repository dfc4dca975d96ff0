// Stand-in for JPush (cn.jpush.android.api.JPushInterface), a push service not reachable here:
// keeps whether push is stopped, as the app switches it, and delivers the notifications the app's
// server sends to this machine: a notification for the IM user signed in here (JMessage) is
// broadcast to the app as ACTION_NOTIFICATION_RECEIVED (text in EXTRA_ALERT, JSON extras in
// EXTRA_EXTRA), unless push is stopped or init was not called.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import android.util.Log
import cn.jpush.im.android.api.JMessageClient

object JPushInterface {
    const val ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"
    const val EXTRA_ALERT = "cn.jpush.android.ALERT"
    const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"

    @Volatile
    private var stopped = false

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun stopPush(context: Context) {
        stopped = true
        Log.i("JPushInterface", "push stopped")
    }

    fun resumePush(context: Context) {
        stopped = false
        Log.i("JPushInterface", "push resumed")
    }

    fun isPushStopped(context: Context): Boolean = stopped

    /**
     * The push service's side: the server hands over a notification for the IM user [imUser]; it
     * reaches this machine's app when that user is signed in here. Answers whether it was delivered.
     */
    fun deliver(imUser: String, alert: String, extras: String?): Boolean {
        val context = appContext ?: return false
        if (stopped || JMessageClient.getMyInfo()?.userName != imUser) return false
        context.sendBroadcast(Intent(ACTION_NOTIFICATION_RECEIVED).setPackage(context.packageName)
            .putExtra(EXTRA_ALERT, alert).putExtra(EXTRA_EXTRA, extras))
        return true
    }
}
