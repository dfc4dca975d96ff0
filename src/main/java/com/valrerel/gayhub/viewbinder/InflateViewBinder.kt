/*
 * Base for MultiType item binders that inflate a single layout per holder. onCreateViewHolder
 * inflates layoutId into an InflateViewHolder. The final onBindViewHolder stores the item in the
 * holder before calling the subclass's onBind, so holder.item is always current when onBind or a
 * click listener reads it.
 */
package com.valrerel.gayhub.viewbinder

import android.view.LayoutInflater
import android.view.ViewGroup

import com.drakeet.multitype.ItemViewBinder

abstract class InflateViewBinder<T : Any> : ItemViewBinder<T, InflateViewHolder<T>>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        InflateViewHolder<T>(inflater.inflate(layoutId, parent, false))

    protected abstract fun onBind(holder: InflateViewHolder<T>, item: T)

    final override fun onBindViewHolder(holder: InflateViewHolder<T>, item: T) {
        holder.item = item
        onBind(holder, item)
    }

    protected abstract val layoutId: Int
}
