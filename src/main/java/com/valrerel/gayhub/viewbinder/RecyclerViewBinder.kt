/*
 * Abstract base for binders whose item is a list shown through a RecyclerViewHolder's adapter;
 * subclasses create the holder.
 */
package com.valrerel.gayhub.viewbinder

import com.drakeet.multitype.ItemViewBinder

abstract class RecyclerViewBinder<T >: ItemViewBinder<List<T>, RecyclerViewHolder>() {
  override fun onBindViewHolder(holder: RecyclerViewHolder, item: List<T>) {
    @Suppress("UNCHECKED_CAST")
    holder.adapter.items = item as List<Any>
  }
}
