/*
 * Holds an inflated item view plus the last item bound to it.
 */
package app.binder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

/**
 * 绑定的ViewHolder
 */
class BindingViewHolder<T : Any>(override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {

    /**
     * Reading this before the first bind throws.
     */
    lateinit var item: T
}
