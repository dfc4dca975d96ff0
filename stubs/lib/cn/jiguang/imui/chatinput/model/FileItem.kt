// Stand-in for jiguang IMUI's cn.jiguang.imui.chatinput.model.FileItem (IMUI library, not available
// here): a picked file handed to OnMenuClickListener.onSendFiles.
package cn.jiguang.imui.chatinput.model

class FileItem(val filePath: String, val type: Type) {
    enum class Type { Image }
}
