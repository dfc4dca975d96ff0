/*
 * Shows a Tag as checkable text and, when selectable, flips its checked flag on tap. With single
 * set, a tap first unchecks every other checked Tag in the adapter before flipping this one. For
 * example, tapping B while A is checked clears A and checks B, and tapping B again leaves none
 * checked.
 */
package com.valrerel.gayhub.viewbinder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.Tag

class TagViewBinder(
  private val selectable: Boolean = false,
  private val single: Boolean = false
): InflateViewBinder<Tag>() {

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
    super.onCreateViewHolder(inflater, parent).apply {
      if (selectable) {
        itemView.setOnClickListener {
          if (single) {
            adapterItems.forEachIndexed { index, item ->
              if (item is Tag && item.checked && item !== this.item) {
                item.checked = false
                adapter.notifyItemChanged(index)
              }
            }
          }
          // The state lives on the Tag itself, and onBind copies it into the view on the refresh.
          this.item.checked = !this.item.checked
          adapter.notifyItemChanged(adapterPosition)
        }
      }
    }

  override fun onBind(holder: InflateViewHolder<Tag>, item: Tag) {
    holder.containerView.findViewById<CheckedTextView>(R.id.tagText).text = item.name
    holder.containerView.findViewById<CheckedTextView>(R.id.tagText).isChecked = item.checked
  }

  override val layoutId: Int
    get() = R.layout.item_tag
}
