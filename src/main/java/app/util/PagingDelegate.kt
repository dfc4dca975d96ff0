/*
 * Drives page-by-page loading into a MultiTypeAdapter list. load asks onLoadItem for the current
 * page; page 1 replaces the items and later pages are appended. The paging footer calls load when
 * it needs more, and the swipe layout calls refresh. After each result the footer is set to idle,
 * no more or fail. attach must come first, and page only advances after a successful load that
 * hasMore accepts.
 */
package app.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.paging.DefaultPagingFooter
import app.paging.PagingAdapterDelegate
import app.paging.PagingFooter
import com.drakeet.multitype.MultiTypeAdapter
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class PagingDelegate<T : Any>(
    recyclerView: RecyclerView,
    private val multiTypeAdapter: MultiTypeAdapter,
    private var page: Int = 1,
    private val pageSize: Int = 10,
    pagingFooter: PagingFooter = DefaultPagingFooter(),
    private val swipeRefreshLayout: SwipeRefreshLayout? = null,
    private val hasMore: (newItems: List<T>) -> Boolean = { newItems -> newItems.size >= pageSize },
    private val onLoadItem: (page: Int, pageSize: Int) -> Single<out List<T>>
) {
    private var disposable: Disposable? = null
    // Set by attach; a load, refresh or footer-triggered load before that fails on the
    // uninitialized property.
    private lateinit var lifecycleOwner: LifecycleOwner

    init {
        swipeRefreshLayout?.setOnRefreshListener {
            refresh()
        }
    }

    private val pagingAdapterDelegate: PagingAdapterDelegate =
        PagingAdapterDelegate(multiTypeAdapter, pagingFooter).attach(recyclerView) { load() }

    fun attach(lifecycleOwner: LifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner
        load()
    }

    fun refresh() {
        page = 1
        load()
    }

    private fun load() {
        // 上一页未完成, 取消传递
        disposable?.dispose()
        // Disposing the previous subscription first means a refresh during an in-flight page load
        // drops the older result, so it cannot append after the reset.
        onLoadItem(page, pageSize)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(
                AutoDispose.autoDisposable(
                    AndroidLifecycleScopeProvider.from(lifecycleOwner, Lifecycle.Event.ON_DESTROY)
                )
            )
            .subscribe(object : SingleObserver<List<T>> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    // The refresh spinner is shown only for first-page loads, not for appends.
                    if (page == 1) swipeRefreshLayout?.isRefreshing = true
                }

                override fun onSuccess(newItems: List<T>) {
                    swipeRefreshLayout?.isRefreshing = false
                    if (page == 1) {
                        // 刷新
                        multiTypeAdapter.items = newItems
                        pagingAdapterDelegate.notifyDataSetChanged()
                    } else if (newItems.isNotEmpty()) {
                        // 加载
                        val oldItemCount = multiTypeAdapter.items.size
                        multiTypeAdapter.items += newItems
                        pagingAdapterDelegate.notifyItemRangeInserted(oldItemCount, newItems.size)
                    }
                    // With the default rule and pageSize 10, a page of 10 items advances page and
                    // leaves the footer idle, while 7 items shows no more; a failed load keeps
                    // page, so a retry reloads the same page.
                    if (hasMore(newItems)) {
                        page++
                        pagingAdapterDelegate.showIdle()
                    } else {
                        pagingAdapterDelegate.showNoMore()
                    }
                }

                override fun onError(e: Throwable) {
                    swipeRefreshLayout?.isRefreshing = false
                    pagingAdapterDelegate.showFail()
                }
            })
    }
}
