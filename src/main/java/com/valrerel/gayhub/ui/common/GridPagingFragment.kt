package com.valrerel.gayhub.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.R
import com.valrerel.gayhub.java.utils.StaggeredDividerItemDecoration
import com.valrerel.gayhub.tool.PagingDelegate
import io.reactivex.Single

/**
 * Two-column grid counterpart of PagingFragment, with a spaced item decoration and the same paging
 * setup.
 */
abstract class GridPagingFragment<T : Any> : Fragment() {

    protected lateinit var recyclerView: RecyclerView
    protected lateinit var adapter: MultiTypeAdapter
    protected lateinit var swipeRefresh: SwipeRefreshLayout
    protected lateinit var pagingDelegate: PagingDelegate<T>

    protected open val layoutId = R.layout.fragment_grid_paging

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
        // layoutId must point at a layout holding views with ids swipeRefresh and recyclerView.
        val root = inflater.inflate(layoutId, container, false)
        swipeRefresh = root.findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeResources(R.color.colorSecondary)
        recyclerView = root.findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(activity, 2)
        // Each onCreateView inflates a new RecyclerView, so a recreated view gets only this one
        // decoration.
        recyclerView.addItemDecoration(StaggeredDividerItemDecoration(activity, 15f, 2))
        adapter = MultiTypeAdapter()
        onAdapterCreated(adapter)
        // Created last because the default delegate needs recyclerView, adapter and swipeRefresh
        // already assigned, and onAdapterCreated has already registered the binders.
        pagingDelegate = onCreatePagingDelegate()
        firstResume = true
        return root
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            // Only the first resume after the view (and its delegate) was created attaches, so
            // returning to the screen does not attach the same delegate a second time.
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
