// Stand-in for jiguang IMUI's cn.jiguang.imui.chatinput.ChatInputView (IMUI library, not available
// here), built in code: child 0 is the input bar [left menu items][text field | record button][right
// menu items]; child 1 is the menu container (the emoji panel). Menu items (see Menu): "send" hands
// the text to OnMenuClickListener.onSendTextMessage and clears the field when it returns true;
// "voice" switches between the text field and the hold-to-record RecordVoiceButton (after
// switchToMicrophoneMode); "emoji" opens or closes the emoji panel (after switchToEmojiMode), whose
// faces go into the text field; "gallery" and "camera" only call switchToGalleryMode /
// switchToCameraMode (this stand-in has no gallery or camera panel of its own).
package cn.jiguang.imui.chatinput

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cn.jiguang.imui.chatinput.listener.OnClickEditTextListener
import cn.jiguang.imui.chatinput.listener.OnMenuClickListener
import cn.jiguang.imui.chatinput.listener.RecordVoiceListener
import cn.jiguang.imui.chatinput.menu.MenuManager

/**
 * The attrs reach only LinearLayout, so none of the chat-input style attributes that the IMUI
 * library reads from XML take effect here; every child is built in code with fixed sizes, such as
 * the 260 dp menu container.
 */
class ChatInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val inputBar = LinearLayout(context)
    private val leftMenu = LinearLayout(context)
    private val rightMenu = LinearLayout(context)
    private val editText = EditText(context)
    private val menuContainer = FrameLayout(context)
    private var menuClickListener: OnMenuClickListener? = null
    private var clickEditTextListener: OnClickEditTextListener? = null

    val recordVoiceButton = RecordVoiceButton(context)

    val menuManager = MenuManager(this)

    init {
        orientation = VERTICAL
        inputBar.gravity = Gravity.CENTER_VERTICAL
        addView(inputBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        inputBar.addView(leftMenu)
        inputBar.addView(editText, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        inputBar.addView(recordVoiceButton, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        inputBar.addView(rightMenu)
        recordVoiceButton.visibility = View.GONE
        val height = (260 * resources.displayMetrics.density).toInt()
        addView(menuContainer, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        menuContainer.visibility = View.GONE
        menuContainer.addView(emojiPanel())
        editText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                menuContainer.visibility = View.GONE
                clickEditTextListener?.onTouchEditText()
            }
            false
        }
        showMenu(listOf("voice"), listOf("send"))
    }

    fun setMenuClickListener(listener: OnMenuClickListener) {
        menuClickListener = listener
    }

    fun setOnClickEditTextListener(listener: OnClickEditTextListener) {
        clickEditTextListener = listener
    }

    fun setRecordVoiceListener(listener: RecordVoiceListener) {
        recordVoiceButton.listener = listener
    }

    fun setMenuContainerHeight(height: Int) {
        menuContainer.layoutParams = menuContainer.layoutParams.also { it.height = height }
    }

    internal fun showMenu(left: List<String>, right: List<String>) {
        leftMenu.removeAllViews()
        rightMenu.removeAllViews()
        left.forEach { leftMenu.addView(menuItem(it)) }
        right.forEach { rightMenu.addView(menuItem(it)) }
    }

    private fun menuItem(name: String) = Button(context).apply {
        tag = name
        text = when (name) {
            "voice" -> "语音"
            "send" -> "发送"
            "emoji" -> "\u263A"
            "gallery" -> "相册"
            "camera" -> "拍照"
            else -> name
        }
        setOnClickListener { onMenuItem(name) }
    }

    private fun onMenuItem(name: String) {
        val listener = menuClickListener
        when (name) {
            "send" -> {
                val text = editText.text.toString()
                if (text.isNotBlank() && listener?.onSendTextMessage(text) == true) editText.setText("")
            }
            "voice" -> if (recordVoiceButton.visibility == View.VISIBLE) {
                recordVoiceButton.visibility = View.GONE
                editText.visibility = View.VISIBLE
            } else if (listener?.switchToMicrophoneMode() != false) {
                hideKeyboard()
                menuContainer.visibility = View.GONE
                editText.visibility = View.GONE
                recordVoiceButton.visibility = View.VISIBLE
            }
            "emoji" -> if (menuContainer.visibility == View.VISIBLE) {
                menuContainer.visibility = View.GONE
            } else if (listener?.switchToEmojiMode() != false) {
                hideKeyboard()
                recordVoiceButton.visibility = View.GONE
                editText.visibility = View.VISIBLE
                menuContainer.visibility = View.VISIBLE
            }
            "gallery" -> listener?.switchToGalleryMode()
            "camera" -> listener?.switchToCameraMode()
        }
    }

    private fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
    }

    private fun emojiPanel(): View {
        val grid = GridLayout(context)
        grid.columnCount = 8
        val size = (40 * resources.displayMetrics.density).toInt()
        EMOJI.split(" ").forEach { face ->
            grid.addView(TextView(context).apply {
                text = face
                textSize = 24f
                gravity = Gravity.CENTER
                setOnClickListener { editText.text.insert(maxOf(0, editText.selectionStart), face) }
            }, ViewGroup.LayoutParams(size, size))
        }
        return ScrollView(context).apply { addView(grid) }
    }

    private companion object {
        const val EMOJI = "\uD83D\uDE00 \uD83D\uDE02 \uD83D\uDE0A \uD83D\uDE0D \uD83D\uDE18 \uD83D\uDE1C " +
            "\uD83D\uDE0E \uD83D\uDE22 \uD83D\uDE2D \uD83D\uDE21 \uD83D\uDE31 \uD83D\uDE34 \uD83D\uDE44 " +
            "\uD83D\uDE09 \uD83D\uDE0F \uD83E\uDD14 \uD83D\uDC4D \uD83D\uDC4E \uD83D\uDC4F \uD83D\uDE4F " +
            "\uD83D\uDCAA \u2764\uFE0F \uD83D\uDC94 \uD83C\uDF39 \uD83C\uDF89 \uD83D\uDD25 \u2728 \uD83C\uDF08"
    }
}
