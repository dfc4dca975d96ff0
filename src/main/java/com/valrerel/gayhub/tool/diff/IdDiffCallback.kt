/*
 * Matches list items by the key that idSelector returns, and treats their contents as unchanged
 * only when the items are equal by equals.
 */
package com.valrerel.gayhub.tool.diff

import androidx.recyclerview.widget.DiffUtil

open class IdDiffCallback<T>(private val idSelector: (T) -> Any) :
        DiffUtil.ItemCallback<T>() {

    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean {
        // If both are the same reference, idSelector is never called.
        return if (oldItem === newItem) true else idSelector(oldItem) == idSelector(newItem)
    }

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
        return oldItem == newItem
    }
}
