// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), a service not reachable here:
// events are written to the log instead of being sent.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    fun onEvent(context: Context, eventId: String) {
        Log.d("MobclickAgent", "event $eventId (${context.javaClass.simpleName})")
    }
}
