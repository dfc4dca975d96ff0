// Stand-in for JMessage's cn.jpush.im.android.api.model.Conversation (JPush IM SDK, not available
// here): a single conversation in the message store of one account of the in-memory IM service in
// JMessageClient. Its messages are kept oldest first.
package cn.jpush.im.android.api.model

import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.MessageContent
import cn.jpush.im.android.api.enums.MessageDirect
import cn.jpush.im.android.api.enums.MessageStatus

class Conversation internal constructor(
    internal val owner: String,
    val targetId: String,
    val targetAppKey: String
) {
    val id: String = "single_${targetAppKey}_$targetId"

    internal val messages = ArrayList<Message>()

    private val createTime = System.currentTimeMillis()

    @Volatile
    var unReadMsgCnt: Int = 0
        internal set

    val latestMessage: Message?
        get() = synchronized(JMessageClient.lock) { messages.lastOrNull() }

    val lastMsgDate: Long
        get() = latestMessage?.createTime ?: createTime

    /** Newest first: offset 0 is the latest message. */
    fun getMessagesFromNewest(offset: Int, limit: Int): List<Message> = synchronized(JMessageClient.lock) {
        val end = messages.size - offset
        if (end <= 0 || limit <= 0) emptyList() else messages.subList(maxOf(0, end - limit), end).reversed()
    }

    fun resetUnreadCount(): Boolean {
        unReadMsgCnt = 0
        return true
    }

    /** The message is stored in this conversation at once, with status created, from its owner. */
    fun createSendMessage(content: MessageContent): Message = synchronized(JMessageClient.lock) {
        Message(JMessageClient.nextMessageId(), owner, targetId, targetAppKey, content, MessageDirect.send,
            System.currentTimeMillis(), MessageStatus.created).also { messages += it }
    }

    override fun toString() = "Conversation(owner=$owner, target=$targetAppKey/$targetId, unread=$unReadMsgCnt)"

    companion object {
        /** Gets or creates the conversation in the logged-in user's store; null when nobody is logged in. */
        @JvmStatic
        fun createSingleConversation(username: String, appKey: String?): Conversation? =
            JMessageClient.singleConversation(username, appKey, create = true)
    }
}
