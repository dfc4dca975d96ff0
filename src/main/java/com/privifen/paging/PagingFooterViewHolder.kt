/*
 * Finds the footer's loading, no-more and fail views once, by the ids from PagingFooter, so
 * binding only has to toggle their visibility.
 */
package com.privifen.paging

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Paging footer view holder
 */
class PagingFooterViewHolder(itemView: View, pagingFooter: PagingFooter) : RecyclerView.ViewHolder(itemView) {
  val loadingView: View = itemView.findViewById(pagingFooter.loadingViewId)
  val noMoreView: View = itemView.findViewById(pagingFooter.noMoreViewId)
  val failView: View = itemView.findViewById(pagingFooter.failViewId)
}
