package app.binder

import androidx.recyclerview.widget.RecyclerView
import g.o.a.k.diff.MultiTypeDiffAdapter

/**
 * List的ViewHolder
 */
class ListViewHolder(recyclerView: RecyclerView, val adapter: MultiTypeDiffAdapter) :
    RecyclerView.ViewHolder(recyclerView)
