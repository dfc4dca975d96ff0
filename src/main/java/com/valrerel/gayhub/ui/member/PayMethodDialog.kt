/*
 * Presents a dialog fragment with two payment buttons; each reports its PayMethod to the
 * constructor's callback and then dismisses. The window is made full width with a transparent
 * background once the activity is created.
 */
package com.valrerel.gayhub.ui.member

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.valrerel.gayhub.R

class PayMethodDialog(private val onSelected: (PayMethod) -> Unit): DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_pay_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageButton>(R.id.wechat).setOnClickListener {
            onSelected(PayMethod.WECHAT)
            this@PayMethodDialog.dismiss()
        }

        requireView().findViewById<ImageButton>(R.id.alipay).setOnClickListener {
            onSelected(PayMethod.ALIPAY)
            this@PayMethodDialog.dismiss()
        }
    }

    /**
     * The dialog and its window exist by this point, so the width set here replaces the default
     * dialog width.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
