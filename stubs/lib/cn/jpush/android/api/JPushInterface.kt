// Stand-in for JPush (cn.jpush.android.api.JPushInterface), a push service not reachable here:
// keeps whether push is stopped, as the app switches it.
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {
    @Volatile
    private var stopped = false

    fun stopPush(context: Context) {
        stopped = true
        Log.i("JPushInterface", "push stopped")
    }

    fun resumePush(context: Context) {
        stopped = false
        Log.i("JPushInterface", "push resumed")
    }

    fun isPushStopped(context: Context): Boolean = stopped
}
