/*
 * Builds a MultiTypeAdapter whose item list is held by an AsyncListDiffer. Setting items submits
 * the list, and the differ diffs it in the background and then sends the changes to this adapter.
 * Each item class is registered with a binder and its own item callback. The shared callback looks
 * up the callback for both items and compares them only when both map to the same one.
 */
package g.o.a.k.diff

import android.annotation.SuppressLint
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
): MultiTypeAdapter(items, initialCapacity, types) {
    /**
     * Filled by register and read by the differ's shared callback through getDiff.
     */
    private val diffs = ArrayMap<Class<*>, DiffUtil.ItemCallback<*>>()

    private val differ = AsyncListDiffer<Any>(
            AdapterListUpdateCallback(this),
            AsyncDifferConfig.Builder(object : DiffUtil.ItemCallback<Any>() {
                @SuppressLint("DiffUtilEquals")
                override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean =
                        getDiff(oldItem).run { if (this == getDiff(newItem)) areContentsTheSame(oldItem, newItem) else false }

                override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
                        getDiff(oldItem).run { if (this == getDiff(newItem)) areItemsTheSame(oldItem, newItem) else false }
            }).build()
    )

    /**
     * A newly assigned list is returned only once the differ has applied it, which can be after
     * its background diff finishes.
     */
    override var items: List<Any>
        get() = differ.currentList
        set(value) {
            differ.submitList(value)
        }

    inline fun <reified T : Any> register(binder: ItemViewBinder<T, *>, diff: DiffUtil.ItemCallback<T>) {
        register(T::class.java, binder, diff)
    }

    /**
     * Registering the same class again replaces its stored callback.
     */
    fun <T : Any> register(clazz: Class<T>, binder: ItemViewBinder<T, *>, diff: DiffUtil.ItemCallback<T>) {
        register(clazz, binder)
        diffs.put(clazz, diff)
    }

    // Exact class first, then any registered supertype.
    @Suppress("UNCHECKED_CAST")
    private fun getDiff(o: Any): DiffUtil.ItemCallback<Any>
        = (
        diffs[o.javaClass] ?: diffs.entries.find { it.key.isAssignableFrom(o.javaClass) }?.value
        ) as? DiffUtil.ItemCallback<Any>
            ?: error("Have you registered the ${o.javaClass.name} diff to the adapter?")
}
