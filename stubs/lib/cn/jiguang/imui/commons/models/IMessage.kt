// Stand-in for jiguang IMUI's cn.jiguang.imui.commons.models.IMessage (IMUI library, not available
// here): a message shown by MsgListAdapter; the app implements it. getType() is a MessageType ordinal
// (or an app-defined number, shown as an event row).
package cn.jiguang.imui.commons.models

interface IMessage {
    fun getMsgId(): String

    fun getFromUser(): IUser?

    fun getTimeString(): String?

    fun getType(): Int

    fun getMessageStatus(): MessageStatus

    fun getText(): String?

    fun getMediaFilePath(): String?

    fun getDuration(): Long

    fun getProgress(): String?

    fun getExtras(): HashMap<String, String>?

    enum class MessageType {
        EVENT, SEND_TEXT, RECEIVE_TEXT, SEND_IMAGE, RECEIVE_IMAGE, SEND_VOICE, RECEIVE_VOICE,
        SEND_VIDEO, RECEIVE_VIDEO, SEND_LOCATION, RECEIVE_LOCATION
    }

    enum class MessageStatus {
        CREATED, SEND_GOING, SEND_SUCCEED, SEND_FAILED, RECEIVE_GOING, RECEIVE_SUCCEED, RECEIVE_FAILED
    }
}
