/*
 * Replaces a MultiTypeAdapter's items with a typed list. It diffs on the calling thread through
 * the given item callback and dispatches the resulting insert, remove, move and change events
 * before the new list is stored.
 */
package app.ui.ext

import androidx.recyclerview.widget.DiffUtil
import com.drakeet.multitype.MultiTypeAdapter

/**
 * The reified T lets the casts below check each old item's real type, so a mixed old list never
 * throws.
 */
inline fun <reified T : Any> MultiTypeAdapter.updateItems(newItems: List<T>, diffCallback: DiffUtil.ItemCallback<T>) {
    DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Old items of another type never match.
            val oldItem = items[oldItemPosition] as? T
            val newItem = newItems[newItemPosition]
            return if (oldItem != null) diffCallback.areItemsTheSame(oldItem, newItem) else false
        }

        override fun getNewListSize(): Int = newItems.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = items[oldItemPosition] as? T
            val newItem = newItems[newItemPosition]
            return if (oldItem != null) diffCallback.areContentsTheSame(oldItem, newItem) else false
        }

        override fun getOldListSize(): Int = items.size
    }).dispatchUpdatesTo(this)
    // The old items must stay in place until here, because calculateDiff reads them through the
    // callback while it computes the changes.
    items = newItems
}
