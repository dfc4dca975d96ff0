/*
 * Small TextView and EditText helpers: a text-change listener shortcut and a keyboard-showing
 * call.
 */
package app.ui.ext

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import lib.ui.keyboard.KeyboardUtils

/**
 * Only onTextChanged reaches body; the returned watcher can later be passed to
 * removeTextChangedListener.
 */
inline fun TextView.onTextChanged(crossinline body: (text: CharSequence) -> Unit): TextWatcher {
    val watcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) = body(text)
    }

    addTextChangedListener(watcher)
    return watcher
}

// 显示键盘
fun EditText.showKeyboard() = KeyboardUtils.showKeyboard(context, this)
