/*
 * Base for single-layout binders: subclasses name a layout and fill views in onBind, while this
 * class inflates the view and records the bound item on the holder.
 */
package app.binder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import app.binder.ItemViewBinder

/**
 * 绑定数据的Item基类
 */
abstract class InflateViewBinder<T : Any> : ItemViewBinder<T, BindingViewHolder<T>>() {

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun onBind(holder: BindingViewHolder<T>, item: T)

    final override fun onBindViewHolder(holder: BindingViewHolder<T>, item: T) {
        // Stored first so listeners set up at creation read the current item of a recycled holder.
        holder.item = item
        onBind(holder, item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): BindingViewHolder<T> {
        val binding = inflater.inflate(getLayoutId(), parent, false)
        return BindingViewHolder(binding)
    }
}
