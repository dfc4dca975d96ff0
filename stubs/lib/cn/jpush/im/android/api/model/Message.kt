// Stand-in for JMessage's cn.jpush.im.android.api.model.Message (JPush IM SDK, not available here):
// a message in a conversation of the in-memory IM service in JMessageClient. For a sent message the
// target is the receiver, for a received one the target is the sender (the conversation's peer).
package cn.jpush.im.android.api.model

import cn.jpush.im.android.api.content.MessageContent
import cn.jpush.im.android.api.enums.ContentType
import cn.jpush.im.android.api.enums.MessageDirect
import cn.jpush.im.android.api.enums.MessageStatus
import cn.jpush.im.api.BasicCallback

class Message internal constructor(
    val id: Int,
    val fromID: String,
    val targetID: String,
    val targetAppKey: String,
    val content: MessageContent,
    val direct: MessageDirect,
    val createTime: Long,
    status: MessageStatus
) {
    val contentType: ContentType get() = content.contentType

    @Volatile
    var status: MessageStatus = status
        internal set

    @Volatile
    internal var sendCompleteCallback: BasicCallback? = null

    fun setOnSendCompleteCallback(callback: BasicCallback) {
        sendCompleteCallback = callback
    }

    override fun toString() = "Message(id=$id, from=$fromID, target=$targetAppKey/$targetID, $contentType, $direct, $status)"
}
