/*
 * Shows a one-message dialog with a single button, both texts coming from the constructor; tapping
 * the button runs the caller's callback first and then dismisses the dialog.
 */
package com.valrerel.gayhub.ui.common

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.R

class ThemeDialog(context: Context, message: String, buttonText: String, onClick: () -> Unit)
    : Dialog(context) {
    init {
        // A transparent window background leaves only the inflated layout visible, not the default
        // dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_theme)
        findViewById<TextView>(R.id.messageText).text = message
        findViewById<MaterialButton>(R.id.button).text = buttonText
        findViewById<MaterialButton>(R.id.button).setOnClickListener {
            onClick()
            dismiss()
        }
    }
}
