/*
 * Diffs the adapter's current items against newItems synchronously on the calling thread, using a
 * single callback for type T. It then dispatches the changes to the adapter and replaces its
 * items.
 */
package com.valrerel.gayhub.tool.extension

import androidx.recyclerview.widget.DiffUtil
import com.drakeet.multitype.MultiTypeAdapter

inline fun <reified T : Any> MultiTypeAdapter.updateItems(
        newItems: List<T>,
        diffCallback: DiffUtil.ItemCallback<T>
) {
    DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        // Old entries that are not of type T never match, so they are reported as removed.
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                (this@updateItems.items[oldItemPosition] as? T)
                        ?.let { diffCallback.areItemsTheSame(it, newItems[newItemPosition]) } ?: false

        override fun getOldListSize(): Int = this@updateItems.items.size

        override fun getNewListSize(): Int = newItems.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                (this@updateItems.items[oldItemPosition] as? T)
                        ?.let { diffCallback.areContentsTheSame(it, newItems[newItemPosition]) } ?: false

    }).dispatchUpdatesTo(this)
    // Items are replaced after dispatch because dispatchUpdatesTo only notifies the adapter and
    // leaves its list unchanged.
    this.items = newItems
}
