/*
 * Shows a whole List<T> as one row containing a nested RecyclerView: the subclass builds that view
 * and registers types on a fresh MultiTypeDiffAdapter, and each bind hands the list to that
 * adapter.
 */
package app.binder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import g.o.a.k.diff.MultiTypeDiffAdapter
import app.binder.ItemViewBinder

/**
 * 列表的Item布局
 */
abstract class ListViewBinder<T> : ItemViewBinder<List<T>, ListViewHolder>() {
    abstract fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView

    abstract fun onAdapterCreated(adapter: MultiTypeDiffAdapter)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ListViewHolder {
        val recyclerView = onCreateRecyclerView(inflater, parent)
        // Registration happens before the adapter is attached to the view.
        val adapter = MultiTypeDiffAdapter().also { onAdapterCreated(it) }
        recyclerView.adapter = adapter
        return ListViewHolder(recyclerView, adapter)
    }

    override fun onBindViewHolder(holder: ListViewHolder, item: List<T>) {
        holder.adapter.setItems(item)
    }
}
