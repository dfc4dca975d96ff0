/*
 * Singleton IMessage representing a banner row in the chat list. It reports a received status, a
 * fixed message id and custom type 101, and returns null or zero for sender, time, text, media,
 * progress and extras.
 */
package com.valrerel.gayhub.ui.message

import cn.jiguang.imui.commons.models.IMessage
import cn.jiguang.imui.commons.models.IUser

object BannerMessage : IMessage {
    override fun getMessageStatus(): IMessage.MessageStatus = IMessage.MessageStatus.RECEIVE_SUCCEED

    override fun getFromUser(): IUser? = null

    override fun getTimeString(): String? = null

    override fun getDuration(): Long = 0L

    override fun getType(): Int {
        return 101
    }

    override fun getMediaFilePath(): String? = null

    override fun getText(): String? = null

    override fun getProgress(): String? = null

    override fun getMsgId(): String = "BannerMessage"

    override fun getExtras(): HashMap<String, String>? = null
}
