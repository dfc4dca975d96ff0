// Stand-in for JMessage's events (cn.jpush.im.android.api.event, JPush IM SDK, not available here):
// what the in-memory IM service in JMessageClient posts to the registered event receivers.
package cn.jpush.im.android.api.event

import cn.jpush.im.android.api.model.Conversation
import cn.jpush.im.android.api.model.Message

/** A message received by the logged-in user while logged in. */
class MessageEvent(val message: Message) {
    override fun toString() = "MessageEvent(message=$message)"
}

/** Posted after login, once per conversation that received messages while the user was logged out. */
class OfflineMessageEvent(val conversation: Conversation, val offlineMessageList: List<Message>) {
    override fun toString() = "OfflineMessageEvent(conversation=$conversation, count=${offlineMessageList.size})"
}

/** Posted after login for each conversation when message roaming was asked for in init. */
class ConversationRefreshEvent(val conversation: Conversation) {
    override fun toString() = "ConversationRefreshEvent(conversation=$conversation)"
}
