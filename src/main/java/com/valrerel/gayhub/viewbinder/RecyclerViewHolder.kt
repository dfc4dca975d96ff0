/*
 * Holder that exposes a nested list's adapter, so RecyclerViewBinder can replace its items on
 * bind.
 */
package com.valrerel.gayhub.viewbinder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter

class RecyclerViewHolder(
  itemView: View,
  recyclerView: RecyclerView,
  val adapter: MultiTypeDiffAdapter
) : RecyclerView.ViewHolder(itemView)
