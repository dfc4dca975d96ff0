// Stand-in for jiguang IMUI's cn.jiguang.imui.chatinput.listener.OnClickEditTextListener (IMUI
// library, not available here): called when ChatInputView's text field is touched.
package cn.jiguang.imui.chatinput.listener

fun interface OnClickEditTextListener {
    fun onTouchEditText()
}
