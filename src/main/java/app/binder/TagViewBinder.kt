/*
 * Shows a tag's name and checked state; when selectable, clicks toggle the state on the Tag object
 * itself and refresh the affected rows, either freely or keeping at most one tag checked.
 */
package app.binder

import android.view.LayoutInflater
import android.view.ViewGroup
import com.valrerel.gayhub.R
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import com.valrerel.gayhub.data.entity.Tag
import kotlinx.android.synthetic.main.item_tag.*

/**
 * 标签的ViewBinder
 * 有selectable,且点击响应式的Selector
 * 可以多选或者单选
 */
class TagViewBinder(
    private val selectable: Boolean = false,
    private val single: Boolean = false
) : InflateViewBinder<Tag>() {

    override val layoutId = R.layout.item_tag

    override fun onBind(holder: InflateViewHolder<Tag>, item: Tag) {
        holder.tagText.text = item.name
        holder.tagText.isChecked = item.checked
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<Tag> {
        return super.onCreateViewHolder(inflater, parent).apply {
            if (selectable) {
                itemView.setOnClickListener {
                    if (single) {
                        // Unchecks every other checked Tag in the adapter's items and refreshes
                        // each by index, e.g. with A checked, clicking B clears A, then B becomes
                        // checked.
                        adapterItems.forEachIndexed { i, it ->
                            if (it is Tag && it.checked && it !== item) {
                                it.checked = false
                                adapter.notifyItemChanged(i)
                            }
                        }
                        // Toggled rather than set, so clicking the only checked tag leaves none
                        // checked.
                        item.checked = !item.checked
                        adapter.notifyItemChanged(adapterPosition)
                    } else {
                        item.checked = !item.checked
                        adapter.notifyItemChanged(adapterPosition)
                    }
                }
            }
        }
    }

}
