// Stand-in for jiguang IMUI's cn.jiguang.imui.chatinput.listener.OnMenuClickListener (IMUI library,
// not available here): what ChatInputView's menu items call. onSendTextMessage returns true when the
// text was taken (the input is then cleared); a switchTo*Mode returning false keeps the input as is.
package cn.jiguang.imui.chatinput.listener

import cn.jiguang.imui.chatinput.model.FileItem

interface OnMenuClickListener {
    fun onSendTextMessage(input: CharSequence): Boolean

    fun onSendFiles(list: List<FileItem>)

    fun switchToMicrophoneMode(): Boolean

    fun switchToGalleryMode(): Boolean

    fun switchToCameraMode(): Boolean

    fun switchToEmojiMode(): Boolean
}
