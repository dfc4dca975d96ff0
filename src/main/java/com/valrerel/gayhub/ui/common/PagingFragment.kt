package com.valrerel.gayhub.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.R
import com.valrerel.gayhub.tool.PagingDelegate
import io.reactivex.Single

/**
 * Base screen that shows one list fed page by page through onLoadData. Subclasses supply the item
 * binders and the page loader.
 */
abstract class PagingFragment<T : Any> : Fragment() {

    protected lateinit var recyclerView: RecyclerView
    lateinit var adapter: MultiTypeAdapter
        protected set
    protected lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var pagingDelegate: PagingDelegate<T>
        protected set

    protected open val layoutId = R.layout.fragment_paging

    // True from each onCreateView until the next resume, which attaches that view's new delegate
    private var firstResume = true

    protected open fun onCreatePagingDelegate(): PagingDelegate<T> =
        PagingDelegate(
            recyclerView,
            adapter,
            swipeRefreshLayout = swipeRefresh,
            onLoadItem = ::onLoadData
        )

    protected open fun onCreateLayoutManager(): RecyclerView.LayoutManager =
        LinearLayoutManager(requireContext())

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout, including any layoutId override, must contain views with ids swipeRefresh
        // and recyclerView.
        val root = inflater.inflate(layoutId, container, false)
        swipeRefresh = root.findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeResources(R.color.colorSecondary)
        recyclerView = root.findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = onCreateLayoutManager()
        adapter = MultiTypeAdapter()
        onAdapterCreated(adapter)
        // Built last because the default delegate takes recyclerView, adapter and swipeRefresh,
        // which must already be assigned. An override can rely on the same.
        pagingDelegate = onCreatePagingDelegate()
        firstResume = true
        return root
    }

    override fun onResume() {
        super.onResume()
        // Attaching only on the first resume after the view (and its delegate) was created keeps
        // later resumes from attaching the same delegate again.
        if (firstResume) {
            firstResume = false
            pagingDelegate.attach(this)
        }
    }

    /**
     * this will be called in onCreateView
     */
    protected abstract fun onAdapterCreated(adapter: MultiTypeAdapter)

    /**
     * loads one page of data for the paging delegate
     */
    protected abstract fun onLoadData(page: Int, pageSize: Int): Single<out List<T>>
}
