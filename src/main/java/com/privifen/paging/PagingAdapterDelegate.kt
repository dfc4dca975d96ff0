/*
 * Wraps another RecyclerView adapter and adds one footer row after its items to show the load-more
 * state. attach installs the wrapper, adds a scroll listener that starts loading near the end, and
 * forwards the wrapped adapter's change events. Callers report each load result through success,
 * fail or noMore, which set the shared status and rebind the footer. The footer always sits at
 * position adapter.itemCount, so wrapped positions pass through unchanged.
 */
package com.privifen.paging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Paging adapter wrapper
 */
class PagingAdapterDelegate(
        private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
        private val pagingFooter: PagingFooter = DefaultPagingFooter(),
        private var preload: Int = 2,
        private val showFooterOnItemsEmpty: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private var status = PagingStatus.IDLE
  private val footerViewType: Int
    get() = pagingFooter.layoutId
  /**
   * Set by attach, so attach must run before any load is triggered.
   */
  private lateinit var loadMoreCallback: (PagingAdapterDelegate) -> Unit

  /**
   * The scroll listener casts the layout manager to LinearLayoutManager, so it must be one, or a
   * subclass such as GridLayoutManager.
   */
  fun attach(recyclerView: RecyclerView, onLoadMore: (PagingAdapterDelegate) -> Unit): PagingAdapterDelegate {
    loadMoreCallback = onLoadMore
    layoutManagerChange(recyclerView.layoutManager)
    recyclerView.adapter = this
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        (recyclerView.layoutManager as LinearLayoutManager).apply {
          var scrollDistance = dy
          if (orientation == LinearLayoutManager.HORIZONTAL) {
            scrollDistance = dx
          }
          // Example with preload 2: with 20 items and the last visible item at position 18, 20 -
          // 18 = 2 starts a load. Setting LOADING first stops later scroll events from calling
          // back again.
          if (scrollDistance > 0 && status == PagingStatus.IDLE &&
                  adapter.itemCount - findLastVisibleItemPosition() <= preload) {
            setStatus(PagingStatus.LOADING)
            loadMoreCallback.invoke(this@PagingAdapterDelegate)
          }
        }
      }
    })
    // Changes are forwarded at the same positions, which holds because the footer always comes
    // after every wrapped item. With the footer hidden on empty lists, it comes and goes with the
    // first items and the last ones, so it is counted in that insert or remove.
    adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
      override fun onChanged() {
        notifyDataSetChanged()
      }

      override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        notifyItemRangeChanged(positionStart, itemCount)
      }

      override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        // An insert into an empty list also brings in the footer: 10 items inserted into an empty
        // list report 11 inserted rows.
        notifyItemRangeInserted(positionStart, if (!showFooterOnItemsEmpty && adapter.itemCount == itemCount) itemCount + 1 else itemCount)
      }

      override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        // Removing the last items also removes the footer: clearing 10 items reports 11 removed
        // rows.
        notifyItemRangeRemoved(positionStart, if (!showFooterOnItemsEmpty && adapter.itemCount == 0) itemCount + 1 else itemCount)
      }

      override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
        notifyItemMoved(fromPosition, toPosition)
      }
    })
    return this
  }

  /**
   * In a grid, the footer spans a full row while other rows keep the previous lookup's span, or 1
   * if there was none. Call this again after setting a new GridLayoutManager.
   */
  fun layoutManagerChange(layoutManager: RecyclerView.LayoutManager?) {
    if (layoutManager is GridLayoutManager) {
      val originSpanSizeLookup = layoutManager.spanSizeLookup
      layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
          return if (getItemViewType(position) == footerViewType) {
            layoutManager.spanCount
          } else {
            originSpanSizeLookup?.getSpanSize(position) ?: 1
          }
        }
      }
    }
  }

  fun success() {
    setStatus(PagingStatus.IDLE)
  }

  fun fail() {
    setStatus(PagingStatus.FAIL)
  }

  fun noMore() {
    setStatus(PagingStatus.NO_MORE)
  }

  fun isNoMore() = status == PagingStatus.NO_MORE

  /**
   * A repeated status is ignored so the footer is not rebound for nothing. Otherwise the footer
   * row at adapter.itemCount is rebound to show the new state.
   */
  private fun setStatus(value: PagingStatus) {
    if (value == status) return
    status = value
    notifyItemChanged(adapter.itemCount)
  }

  /**
   * Adds one row for the footer when there are items. With no items, the footer shows alone only
   * if showFooterOnItemsEmpty is true.
   */
  override fun getItemCount(): Int {
    return if (adapter.itemCount > 0) {
      1 + adapter.itemCount
    } else {
      if (showFooterOnItemsEmpty) {
        1
      } else {
        0
      }
    }
  }

  override fun getItemViewType(position: Int) =
          if (position == adapter.itemCount) footerViewType else adapter.getItemViewType(position)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == footerViewType) {
      val view = LayoutInflater.from(parent.context).inflate(pagingFooter.layoutId, parent, false)
      // Tapping the footer retries only in FAIL: it moves to LOADING and calls the load callback
      // again.
      view.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          if (status == PagingStatus.FAIL) {
            setStatus(PagingStatus.LOADING)
            loadMoreCallback.invoke(this@PagingAdapterDelegate)
          }
        }
      })
      PagingFooterViewHolder(view, pagingFooter)
    } else {
      adapter.onCreateViewHolder(parent, viewType)
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is PagingFooterViewHolder) {
      holder.loadingView.visibility = if (status == PagingStatus.LOADING) View.VISIBLE else View.GONE
      holder.noMoreView.visibility = if (status == PagingStatus.NO_MORE) View.VISIBLE else View.GONE
      holder.failView.visibility = if (status == PagingStatus.FAIL) View.VISIBLE else View.GONE
      // setOnClickListener makes the view clickable, so each bind resets it to match the FAIL
      // state.
      holder.itemView.isClickable = status == PagingStatus.FAIL
    } else {
      adapter.onBindViewHolder(holder, position)
    }
  }
}
