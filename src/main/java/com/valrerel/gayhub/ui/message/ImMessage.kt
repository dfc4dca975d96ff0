/*
 * Adapts an IM SDK Message, together with the ImUser who sent it, to the chat UI's IMessage
 * interface so a message list can render it. The media path is resolved once at construction from
 * the content type. Status, view type, text and duration are translated from the wrapped message
 * on each call. Extras, progress and time string are always null.
 */
package com.valrerel.gayhub.ui.message

import cn.jiguang.imui.commons.models.IMessage
import cn.jiguang.imui.commons.models.IUser
import cn.jpush.im.android.api.content.ImageContent
import cn.jpush.im.android.api.content.MediaContent
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.content.VoiceContent
import cn.jpush.im.android.api.enums.ContentType
import cn.jpush.im.android.api.enums.MessageDirect
import cn.jpush.im.android.api.enums.MessageStatus
import cn.jpush.im.android.api.model.Message

class ImMessage(val message: Message, private val imUser: ImUser) : IMessage {
    /**
     * Stays null for text, location and any other unlisted type, and also when the content is not
     * the expected content class.
     */
    var mediaPath: String?
    init {
        // Images fall back to the local thumbnail when the full image is not available locally
        mediaPath = when (message.contentType) {
            ContentType.image -> (message.content as? ImageContent)
                ?.localPath ?: (message.content as? ImageContent)?.localThumbnailPath
            ContentType.voice -> (message.content as? MediaContent)?.localPath
            ContentType.video -> (message.content as? MediaContent)?.localPath
            ContentType.file -> (message.content as? MediaContent)?.localPath
            else -> null
        }
    }
    /**
     * Only voice messages report a length, taken from VoiceContent and widened to Long; every
     * other content type reports 0.
     */
    override fun getDuration(): Long {
        return if (message.contentType == ContentType.voice) {
            (message.content as VoiceContent).duration.toLong()
        } else 0L
    }

    /**
     * Each SDK status maps one-to-one, and every status not listed, such as receive_success, falls
     * through to RECEIVE_SUCCEED.
     */
    override fun getMessageStatus(): IMessage.MessageStatus = when (message.status) {
        MessageStatus.created -> IMessage.MessageStatus.CREATED
        MessageStatus.send_going -> IMessage.MessageStatus.SEND_GOING
        MessageStatus.send_fail -> IMessage.MessageStatus.SEND_FAILED
        MessageStatus.send_success -> IMessage.MessageStatus.SEND_SUCCEED
        MessageStatus.receive_going -> IMessage.MessageStatus.RECEIVE_GOING
        MessageStatus.receive_fail -> IMessage.MessageStatus.RECEIVE_FAILED
        else -> IMessage.MessageStatus.RECEIVE_SUCCEED
    }

    /**
     * Returns the ordinal of a MessageType. Direction send selects the SEND_ variant and any other
     * direction the RECEIVE_ one; for example, an incoming voice message gives
     * RECEIVE_VOICE.ordinal. Content types outside these five, such as file, return 0.
     */
    override fun getType(): Int {
        return if (message.direct == MessageDirect.send) when (message.contentType) {
            ContentType.text -> IMessage.MessageType.SEND_TEXT.ordinal
            ContentType.image -> IMessage.MessageType.SEND_IMAGE.ordinal
            ContentType.video -> IMessage.MessageType.SEND_VIDEO.ordinal
            ContentType.voice -> IMessage.MessageType.SEND_VOICE.ordinal
            ContentType.location -> IMessage.MessageType.SEND_LOCATION.ordinal
            else -> 0
        } else {
            when (message.contentType) {
                ContentType.text -> IMessage.MessageType.RECEIVE_TEXT.ordinal
                ContentType.image -> IMessage.MessageType.RECEIVE_IMAGE.ordinal
                ContentType.video -> IMessage.MessageType.RECEIVE_VIDEO.ordinal
                ContentType.voice -> IMessage.MessageType.RECEIVE_VOICE.ordinal
                ContentType.location -> IMessage.MessageType.RECEIVE_LOCATION.ordinal
                else -> 0
            }
        }
    }

    /**
     * Null for any content that is not TextContent.
     */
    override fun getText(): String? = (message.content as? TextContent)?.text

    override fun getMediaFilePath(): String? = mediaPath

    override fun getExtras(): HashMap<String, String>? = null

    override fun getFromUser(): IUser = imUser

    /**
     * The SDK's message id is exposed as its string form.
     */
    override fun getMsgId(): String = message.id.toString()

    override fun getProgress(): String? = null

    override fun getTimeString(): String? = null
}
