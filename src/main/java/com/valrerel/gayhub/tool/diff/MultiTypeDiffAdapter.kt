/*
 * Extends the multi-type adapter so that assigning items compares the old and new lists on a
 * background thread and notifies the adapter only of changed positions. Each item class is
 * registered with both a view binder and its own item callback. The differ uses one shared
 * callback that looks up the callback for each item's class and delegates to it. Every class must
 * be registered before items of that class are assigned, or the lookup throws while diffing.
 */
package com.valrerel.gayhub.tool.diff

import android.util.ArrayMap
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import com.drakeet.multitype.ItemViewBinder
import com.drakeet.multitype.MultiTypeAdapter
import com.drakeet.multitype.MutableTypes
import com.drakeet.multitype.Types

class MultiTypeDiffAdapter(
        items: List<Any> = listOf(),
        initialCapacity: Int = 0,
        types: Types = MutableTypes(initialCapacity)
) : MultiTypeAdapter(items, initialCapacity, types) {

    /**
     * Holds per-class callbacks, keyed by the exact class passed to register.
     */
    private val diffs: ArrayMap<Class<*>, DiffUtil.ItemCallback<*>> = ArrayMap()

    /**
     * AdapterListUpdateCallback forwards the computed inserts, removes, moves and changes straight
     * to this adapter.
     */
    private val differ = AsyncListDiffer<Any>(
            AdapterListUpdateCallback(this),
            AsyncDifferConfig.Builder(object : DiffUtil.ItemCallback<Any>() {

                override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
                    val callback = getDiff(oldItem)
                    // When old and new items resolve to different callbacks they are never the
                    // same item, so a type change at one position shows up as a removal plus an
                    // insertion.
                    return if (callback == getDiff(newItem)) {
                        callback.areItemsTheSame(oldItem, newItem)
                    } else {
                        false
                    }
                }

                override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
                    val callback = getDiff(oldItem)
                    return if (callback == getDiff(newItem)) {
                        callback.areContentsTheSame(oldItem, newItem)
                    } else {
                        false
                    }
                }
            }).build()
    )

    inline fun <reified T : Any> register(
            binder: ItemViewBinder<T, *>,
            diff: DiffUtil.ItemCallback<T>
    ) {
        register(T::class.java, binder, diff)
    }

    fun <T : Any> register(
            clazz: Class<T>,
            binder: ItemViewBinder<T, *>,
            diff: DiffUtil.ItemCallback<T>
    ) {
        // The binder is registered with the base adapter first, then the diff is stored under the
        // same class key.
        register(clazz, binder)
        diffs[clazz] = diff
    }

    /**
     * Reads return the differ's last committed list, so a just-assigned value appears only after
     * the background diff finishes and is applied.
     */
    override var items: List<Any>
        get() = differ.currentList
        set(value) {
            differ.submitList(value)
        }

    @Suppress("UNCHECKED_CAST")
    private fun getDiff(item: Any): DiffUtil.ItemCallback<Any> {
        val itemClass = item.javaClass
        // Falls back to a diff registered for a supertype of the item's class
        val itemCallback = diffs[itemClass]
                ?: diffs.entries.find { it.key.isAssignableFrom(itemClass) }?.value
        if (itemCallback == null) {
            error("Have you registered the ${item.javaClass.name} diff to the adapter?")
        } else {
            return itemCallback as DiffUtil.ItemCallback<Any>
        }
    }
}
