package app.binder

import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter

/**
 * List的ViewHolder
 */
class ListViewHolder(recyclerView: RecyclerView, val adapter: MultiTypeDiffAdapter) :
    RecyclerView.ViewHolder(recyclerView)
