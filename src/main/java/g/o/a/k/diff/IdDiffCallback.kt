/*
 * Treats two items as the same entry when they are the same reference or their selected ids are
 * equal, and as unchanged only when they are equal.
 */
package g.o.a.k.diff

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

open class IdDiffCallback<T>(val idSelector: T.() -> Any): DiffUtil.ItemCallback<T>() {
    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean =
        oldItem == newItem

    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean =
        oldItem === newItem || oldItem.run(idSelector) == newItem.run(idSelector)
}
