// Part of the Android-PickerView stand-in (com.bigkoo.pickerview, not served): the dialog that
// holds a picker. It is built in code: the caller's custom layout (its buttons) on top, then a row
// of NumberPicker wheels. If the custom layout has a ViewGroup with the library's wheel container
// id (optionspicker / timepicker), the wheels go into it instead.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.CustomListener

abstract class BasePickerView internal constructor(
    protected val context: Context,
    layoutRes: Int,
    customListener: CustomListener?,
    containerIdName: String
) {
    private val dialog = Dialog(context)
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
    }

    /** The row the wheels live in. */
    protected val wheels: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }

    init {
        var container: ViewGroup? = null
        if (layoutRes != 0) {
            val custom = LayoutInflater.from(context).inflate(layoutRes, root, false)
            root.addView(custom)
            val id = context.resources.getIdentifier(containerIdName, "id", context.packageName)
            container = if (id != 0) custom.findViewById<View>(id) as? ViewGroup else null
            customListener?.customLayout(custom)
        }
        (container ?: root).addView(
            wheels,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    protected fun newWheel(): NumberPicker {
        val wheel = NumberPicker(context)
        wheel.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        wheel.wrapSelectorWheel = false
        wheels.addView(wheel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return wheel
    }

    /** Shows labels on a wheel; an empty list leaves one blank entry. */
    protected fun NumberPicker.setLabels(labels: List<String>) {
        val shown = if (labels.isEmpty()) arrayOf("") else labels.toTypedArray()
        val keep = value
        displayedValues = null
        minValue = 0
        maxValue = shown.size - 1
        displayedValues = shown
        value = keep.coerceIn(0, shown.size - 1)
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
