/*
 * Loads a list page by page into a MultiTypeAdapter, with a PagingAdapterDelegate footer asking
 * for the next page and an optional SwipeRefreshLayout restarting from the first. Each load passes
 * the current page and pageSize to onLoadItem, observes on the main thread and is disposed on
 * ON_DESTROY. The first page replaces the items, later pages are appended, and hasMore decides
 * whether page advances. attach must run first, because load reads lifecycleOwner and refresh does
 * nothing until then.
 */
package com.valrerel.gayhub.tool

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drakeet.multitype.MultiTypeAdapter
import com.privifen.paging.DefaultPagingFooter
import com.privifen.paging.PagingAdapterDelegate
import com.privifen.paging.PagingFooter
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * By default a short page ends paging. With pageSize 10, a page of 7 items means there is no more,
 * while a page of 10 asks for another.
 */
class PagingDelegate<T : Any>(
        recyclerView: RecyclerView,
        private val multiTypeAdapter: MultiTypeAdapter,
        private var page: Int = 1,
        private val pageSize: Int = 10,
        pagingFooter: PagingFooter = DefaultPagingFooter(),
        private val swipeRefreshLayout: SwipeRefreshLayout? = null,
        private val hasMore: (newPage: Int, newItems: List<T>) -> Boolean = { newPage, newItems ->
            newItems.size >= pageSize
        },
        private val onLoadItem: (newPage: Int, pageSize: Int) -> Single<out List<T>>
) {
    private val pagingAdapterDelegate: PagingAdapterDelegate
    // Holds the in-flight subscription, which is disposed at the start of each load so an older,
    // slower response cannot overwrite a newer one.
    private var disposable: Disposable? = null
    val isAttached
        get() = ::lifecycleOwner.isInitialized
    private lateinit var lifecycleOwner: LifecycleOwner

    init {
        swipeRefreshLayout?.setOnRefreshListener {
            refresh()
        }

        // The footer calls load with whatever page currently holds, which onSuccess has already
        // advanced.
        pagingAdapterDelegate = PagingAdapterDelegate(multiTypeAdapter, pagingFooter)
                .attach(recyclerView) { load() }
    }

    fun isNoMore() = pagingAdapterDelegate.isNoMore()

    fun attach(lifecycleOwner: LifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner
        load()
    }

    fun refresh() {
        if (isAttached) {
            // Resetting to 1 makes onSuccess replace the items instead of appending to them.
            page = 1
            load()
        }
    }

    private fun load() {
        disposable?.dispose()
        // The identity map turns Single<out List<T>> into Single<List<T>> so the type matches the
        // AutoDispose converter.
        onLoadItem(page, pageSize).map<List<T>> { it }
                .observeOn(AndroidSchedulers.mainThread())
                .run {
                    lifecycleOwner.run {
                        Lifecycle.Event.ON_DESTROY.let {
                            it?.let {
                                `as`(AutoDispose.autoDisposable<List<T>>(AndroidLifecycleScopeProvider.from(this, it)))
                            } ?: `as`(AutoDispose.autoDisposable<List<T>>(AndroidLifecycleScopeProvider.from(this)))
                        }
                    }
                }
                .subscribe(object : SingleObserver<List<T>> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        // Only the first page shows the pull-to-refresh spinner; later pages rely
                        // on the footer.
                        if (page == 1) {
                            swipeRefreshLayout?.isRefreshing = true
                        }
                    }

                    override fun onSuccess(newItems: List<T>) {
                        swipeRefreshLayout?.isRefreshing = false
                        if (page == 1) {
                            multiTypeAdapter.items = newItems
                            pagingAdapterDelegate.notifyDataSetChanged()
                        } else {
                            if (newItems.isNotEmpty()) {
                                // With 20 items shown and 10 new ones, firstInsert is 20 and
                                // positions 20 to 29 are reported as inserted.
                                val firstInsert = multiTypeAdapter.items.size
                                multiTypeAdapter.items += newItems
                                pagingAdapterDelegate.notifyItemRangeInserted(firstInsert, newItems.size)
                            }
                        }

                        // page grows only on a success that has more data, so a load after an
                        // error requests the same page again.
                        if (hasMore(page, newItems)) {
                            page++
                            pagingAdapterDelegate.success()
                        } else {
                            pagingAdapterDelegate.noMore()
                        }
                    }

                    override fun onError(t: Throwable) {
                        swipeRefreshLayout?.isRefreshing = false
                        pagingAdapterDelegate.fail()
                        Timber.w(t)
                    }
                })
    }
}
