/*
 * Builds a bottom sheet of tappable text rows for picking one entry, configured through chained
 * calls. Each row is inflated into the sheet's LinearLayout and also kept in items, whose order
 * gives the position reported on click. A tap passes position and text to the listener, then
 * dismisses; the cancel button cancels instead.
 */
package app.ui.common

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valrerel.gayhub.tool.extension.getStatusBarHeight
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrerel.gayhub.R

class BottomSheetListDialog(context: Context) : BottomSheetDialog(context), View.OnClickListener {
    private val root: LinearLayout
    private val cancelButton: TextView
    private val items = mutableListOf<View>()
    private var listener: ((position: Int, text: String) -> Unit)? = null

    init {
        setContentView(R.layout.dialog_bottom_sheet_list)
        root = findViewById(R.id.ll_dialog_bottom_sheet)!!
        cancelButton = findViewById(R.id.tv_dialog_cancel)!!
        cancelButton.setOnClickListener { cancel() }
    }

    fun addItem(text: CharSequence): BottomSheetListDialog {
        val textTv = layoutInflater.inflate(R.layout.item_bottom_sheet, root, false) as TextView
        textTv.text = text
        textTv.setOnClickListener(this)
        // Inserts ahead of the layout's last two children, keeping rows in add order above them:
        // with two children present, the first row lands at index 0 and the next at 1.
        root.addView(textTv, root.childCount - 2)
        items.add(textTv)
        return this
    }

    fun addItems(vararg items: CharSequence): BottomSheetListDialog {
        items.forEach {
            addItem(it)
        }
        return this
    }

    /**
     * Only the row at index ends up selected; an index out of range clears every row.
     */
    fun select(index: Int): BottomSheetListDialog {
        items.forEachIndexed { i, item ->
            item.isSelected = i == index
        }
        return this
    }

    fun setOnItemClickListener(listener: (position: Int, text: String) -> Unit): BottomSheetListDialog {
        this.listener = listener
        return this
    }

    override fun onClick(v: View) {
        listener?.invoke(items.indexOf(v), (v as TextView).text.toString())
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        window?.let { window ->
            val layoutParams = window.attributes
            // Height is the screen height minus the status bar, and the sheet is pinned to the
            // bottom.
            layoutParams.height = context.resources.displayMetrics.heightPixels - context.getStatusBarHeight()
            layoutParams.gravity = Gravity.BOTTOM
            window.attributes = layoutParams
        }
    }
}
