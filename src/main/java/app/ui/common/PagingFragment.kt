/*
 * Abstract base for paged list screens: onCreateView inflates a swipe-refresh layout holding a
 * RecyclerView, lets the subclass register item types on a new MultiTypeAdapter, then builds a
 * PagingDelegate that pulls pages through onLoadData. Subclasses must supply onAdapterCreated and
 * onLoadData, and may replace the layout manager or the delegate factory. The delegate is attached
 * in onResume behind a flag that onCreateView resets, so each new view gets exactly one attach.
 */
package app.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.util.PagingDelegate
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.R
import io.reactivex.Single

abstract class PagingFragment<T> : Fragment() {

    protected lateinit var swipeRefresh: SwipeRefreshLayout
    protected lateinit var recyclerView: RecyclerView
    protected lateinit var adapter: MultiTypeAdapter
    protected lateinit var pagingDelegate: PagingDelegate<T>

    /**
     * Reset to true in onCreateView, so a view recreated after returning from the back stack is
     * attached again on its next resume.
     */
    private var firstResume = true

    protected abstract fun onAdapterCreated(adapter: MultiTypeAdapter)

    protected abstract fun onLoadData(page: Int, pageSize: Int): Single<out List<T>>

    protected open fun onCreateLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(requireContext())
    }

    /**
     * Called from onCreateView only after swipeRefresh, recyclerView and adapter are assigned; an
     * override that reads these lateinit fields earlier would throw.
     */
    protected open fun onCreatePagingDelegate(): PagingDelegate<T> {
        return PagingDelegate(
            recyclerView = recyclerView,
            multiTypeAdapter = adapter,
            swipeRefreshLayout = swipeRefresh,
            onLoadData = ::onLoadData
        )
    }

    override fun onResume() {
        super.onResume()
        // Start loading only on the first resume after each onCreateView
        if (firstResume) {
            firstResume = false
            pagingDelegate.attach(this)
        }
    }

    /**
     * Final so the setup order stays fixed: layout manager, then item registration, then delegate
     * creation, which reads all three views and the adapter.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_paging, container, false)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        swipeRefresh.setColorSchemeResources(R.color.colorSecondary)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = onCreateLayoutManager()
        adapter = MultiTypeAdapter()
        onAdapterCreated(adapter)
        pagingDelegate = onCreatePagingDelegate()
        firstResume = true
        return view
    }
}
