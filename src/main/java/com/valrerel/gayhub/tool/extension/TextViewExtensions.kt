/*
 * Registers a text watcher that forwards only onTextChanged to the lambda and returns the watcher
 * for later removal. A second helper shows the soft keyboard for an edit field.
 */
package com.valrerel.gayhub.tool.extension

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil

inline fun TextView.onTextChanged(crossinline body: (text: CharSequence) -> Unit) = object : TextWatcher {
    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) = body(text)
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {  }
    override fun afterTextChanged(text: Editable?) {  }
}.also { addTextChangedListener(it) }

fun EditText.showKeyboard() = UIUtil.showKeyboard(context, this)
