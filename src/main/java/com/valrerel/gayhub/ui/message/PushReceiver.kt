package com.valrerel.gayhub.ui.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.valrerel.gayhub.event.NewCommentEvent
import com.valrerel.gayhub.event.NewFollowerEvent
import com.valrerel.gayhub.event.NewReplyEvent
import com.valrerel.gayhub.event.NewVisitorEvent
import com.valrerel.gayhub.tool.RxBus
import timber.log.Timber

/**
 * Receives the pushes other users send with push_message and tells the pages that list followers,
 * visitors and moment messages to refresh. The kind of push is told by the text the app sends with
 * it (the follow, visit, comment and reply pushes).
 */
class PushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != JPushInterface.ACTION_NOTIFICATION_RECEIVED) return
        val alert = intent.getStringExtra(JPushInterface.EXTRA_ALERT) ?: return
        Timber.d("push: $alert")
        when {
            alert.contains("关注") -> RxBus.post(NewFollowerEvent())
            alert.contains("访问") -> RxBus.post(NewVisitorEvent())
            alert.contains("回复") -> RxBus.post(NewReplyEvent())
            alert.contains("评论") -> RxBus.post(NewCommentEvent())
        }
    }
}
