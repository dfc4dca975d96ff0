/*
 * Builds a bottom sheet with text rows above a cancel button, configured through chained calls
 * that each return the dialog. Rows are kept in items in the order added, and that order gives the
 * index passed to the click listener along with the row text. Tapping a row reports it and
 * dismisses; the cancel button cancels without calling the listener.
 */
package com.valrerel.gayhub.ui.common

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrerel.gayhub.R
import com.valrerel.gayhub.tool.extension.getStatusBarHeight

class BottomSheetListDialog(context: Context): BottomSheetDialog(context), View.OnClickListener {
    private var listener: ((Int?, String?) -> Unit)? = null
    private val root: LinearLayout
    private val cancelButton: TextView
    private val items = mutableListOf<View>()

    init {
        setContentView(R.layout.dialog_bottom_sheet_list)
        root = findViewById<LinearLayout>(R.id.ll_dialog_bottom_sheet)!!
        cancelButton = findViewById<TextView>(R.id.tv_dialog_cancel)!!
        cancelButton.setOnClickListener {
            cancel()
        }
    }

    override fun onStart() {
        super.onStart()
        val window = window ?: return
        window.attributes = window.attributes.apply {
            // Full screen height less the status bar, e.g. 2400 minus 80 gives 2320 px.
            height = context.resources.displayMetrics.heightPixels - context.getStatusBarHeight()
            gravity = Gravity.BOTTOM
        }
    }

    fun addItems(vararg items: CharSequence): BottomSheetListDialog {
        for (item in items) {
            addItem(item)
        }
        return this
    }

    fun select(index: Int): BottomSheetListDialog {
        for (i in 0 until items.size) {
            // Only the row at index is selected; an index outside the list clears every row.
            items[i].isSelected = i == index
        }
        return this
    }

    fun addItem(text: CharSequence): BottomSheetListDialog {
        val itemView = layoutInflater.inflate(R.layout.item_bottom_sheet, root, false) as TextView
        itemView.text = text
        itemView.setOnClickListener(this)
        // insert above the last two children of the sheet layout
        root.addView(itemView, root.childCount - 2)
        items.add(itemView)
        return this
    }

    fun setOnItemClickListener(listener: (Int?, String?) -> Unit): BottomSheetListDialog {
        this.listener = listener
        return this
    }

    override fun onClick(v: View) {
        // With no listener set, a tap only dismisses.
        listener?.invoke(items.indexOf(v), (v as TextView).text.toString())
        dismiss()
    }
}
