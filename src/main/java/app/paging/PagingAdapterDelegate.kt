/*
 * Wraps another RecyclerView adapter and appends one footer row that shows paging status and
 * triggers loading more. attach installs the wrapper, a scroll listener that moves status from
 * IDLE to LOADING and calls the load callback, a full-row grid span for the footer, and an
 * observer forwarding the wrapped adapter's changes. The caller reports each outcome with
 * showIdle, showNoMore or showFail; in FAIL, tapping the footer retries.
 */
package app.paging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * # PagingAdapterDelegate
 * 处理上拉加载更多
 *
 * @param adapter 需要加载更多的 [RecyclerView.Adapter]
 * @param pagingFooter 默认页脚视图
 * @param preload 距离内容底部剩余 item 数量时开始加载更多
 */
class PagingAdapterDelegate(
	private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
	private val pagingFooter: PagingFooter = DefaultPagingFooter(),
	private var preload: Int = 2,
	private val showFooterOnItemsEmpty: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	/**
	 * Set only by attach; reading it earlier throws UninitializedPropertyAccessException.
	 */
	private lateinit var loadMoreCallback: (delegate: PagingAdapterDelegate) -> Unit
	private var status: PagingStatus = PagingStatus.IDLE

	override fun getItemCount(): Int {
		// With 10 wrapped items the count is 11 and the footer sits at position 10; with none it
		// is 1 or 0 depending on showFooterOnItemsEmpty.
		return if (adapter.itemCount > 0) {
			adapter.itemCount + 1
		} else {
			if (showFooterOnItemsEmpty) {
				1
			} else {
				0
			}
		}
	}

	override fun getItemViewType(position: Int): Int {
		return if (position == adapter.itemCount) {
			getFooterViewType()
		} else {
			adapter.getItemViewType(position)
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		if (holder is PagingFooterHolder) {
			// At most one of the three views is visible; IDLE hides all of them, and only FAIL
			// makes the footer clickable.
			holder.loadingView().visibility = if (status == PagingStatus.LOADING) {
				View.VISIBLE
			} else {
				View.GONE
			}
			holder.noMoreView().visibility = if (status == PagingStatus.NO_MORE) {
				View.VISIBLE
			} else {
				View.GONE
			}
			holder.failView().visibility = if (status == PagingStatus.FAIL) {
				View.VISIBLE
			} else {
				View.GONE
			}
			holder.itemView.isClickable = status == PagingStatus.FAIL
		} else {
			adapter.onBindViewHolder(holder, position)
		}
	}

	/**
	 * 需根据页脚及其他布局做区分
	 */
	private fun getFooterViewType(): Int {
		// The footer's layout id doubles as its view type, so wrapped view types must not equal
		// it.
		return pagingFooter.getLayoutId()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return if (viewType == getFooterViewType()) {
			LayoutInflater
				.from(parent.context)
				.inflate(pagingFooter.getLayoutId(), parent, false)
				.apply {
					setOnClickListener(object : View.OnClickListener {
						override fun onClick(v: View?) {
							// Retries only from FAIL; switching to LOADING first keeps the scroll
							// listener, which needs IDLE, from starting a second load.
							if (status == PagingStatus.FAIL) {
								updateStatus(PagingStatus.LOADING)
								loadMoreCallback.invoke(this@PagingAdapterDelegate)
							}
						}
					})
				}
				.let {
					PagingFooterHolder(it, pagingFooter)
				}
		} else {
			adapter.onCreateViewHolder(parent, viewType)
		}
	}

	/**
	 * 显示加载更多(预加载)失败
	 */
	fun showFail() {
		updateStatus(PagingStatus.FAIL)
	}

	/**
	 * 显示沒有更多数据
	 */
	fun showNoMore() {
		updateStatus(PagingStatus.NO_MORE)
	}

	/**
	 * 显示空闲
	 */
	fun showIdle() {
		updateStatus(PagingStatus.IDLE)
	}

	/**
	 * 将初始化 attach 到 RecyclerView 上
	 * @param recyclerView 需要实现上拉加载的 RecyclerView
	 * @param onLoadMore 触发上拉加载
	 */
	fun attach(
		recyclerView: RecyclerView,
		onLoadMore: (delegate: PagingAdapterDelegate) -> Unit
	): PagingAdapterDelegate {
		// GridLayoutManager extends LinearLayoutManager, so grids pass; any other manager, or
		// none, throws IllegalStateException.
		val linearLayoutManager =
			recyclerView.layoutManager
				?.takeIf { it is LinearLayoutManager }
				?.let {
					it as LinearLayoutManager
				}
				?: throw IllegalStateException("RecyclerView 的 LayoutManager 必须是 LinearLayoutManager")
		loadMoreCallback = onLoadMore
		recyclerView.adapter = this
		// 滚动加载
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				// Takes the delta along the list's orientation; positive means scrolling toward
				// the end.
				val dCompat =
					if (linearLayoutManager.orientation == RecyclerView.VERTICAL) {
						dy
					} else {
						dx
					}

				// Status stays LOADING after this until the caller reports a result, so each load
				// fires once.
				if (dCompat > 0
					&& status == PagingStatus.IDLE
					&& adapter.itemCount - linearLayoutManager.J() <= preload
				) {
					updateStatus(PagingStatus.LOADING)
					loadMoreCallback.invoke(this@PagingAdapterDelegate)
				}
			}
		})
		// GridLayout Footer 占据整行
		if (linearLayoutManager is GridLayoutManager) {
			val bk = linearLayoutManager.spanSizeLookup
			linearLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
				override fun getSpanSize(position: Int): Int {
					// The footer spans the whole row; other positions keep the previous lookup's
					// span, or 1 without one.
					return if (getItemViewType(position) == getFooterViewType()) {
						linearLayoutManager.spanCount
					} else {
						bk?.getSpanSize(position) ?: 1
					}
				}
			}
		}
		// Adapter 数据变化
		adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
			// Positions pass through unchanged because the footer sits after all wrapped items. With
			// the footer hidden on empty lists, it comes and goes with the first items and the last
			// ones, so it is counted in that insert or remove.
			override fun onChanged() {
				notifyDataSetChanged()
			}

			override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
				notifyItemRangeChanged(positionStart, itemCount)
			}

			override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
				// Example: inserting 5 items into an empty list with the footer hidden makes
				// adapter.itemCount equal itemCount, so 6 insertions are notified.
				notifyItemRangeInserted(positionStart, if (!showFooterOnItemsEmpty && adapter.itemCount == itemCount) itemCount + 1 else itemCount)
			}

			override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
				// Example: removing the last 3 items with the footer hidden leaves 0, so 4
				// removals are notified.
				notifyItemRangeRemoved(positionStart, if (!showFooterOnItemsEmpty && adapter.itemCount == 0) itemCount + 1 else itemCount)
			}

			override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
				notifyItemMoved(fromPosition, toPosition)
			}
		})
		return this
	}

	private fun updateStatus(newStatus: PagingStatus) {
		// An unchanged status sends no notification.
		if (newStatus == status) {
			return
		}
		status = newStatus
		// Position adapter.itemCount is the footer, so only that row rebinds.
		notifyItemChanged(adapter.itemCount)
	}
}
