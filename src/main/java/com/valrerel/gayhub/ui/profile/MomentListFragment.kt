/*
 * Shows one user's moments as a paged list and keeps its rows in step with comment, like and
 * delete events from RxBus. newInstance puts the uid in the arguments, onCreate reads it, and
 * onLoadData sends it with the page and page size to the REST call. Each event handler looks for
 * the Moment whose did, as text, equals the event's momentId, copies the item list, changes the
 * copy, assigns it back and notifies that position. All handlers run on the main thread and are
 * disposed at ON_DESTROY.
 */
package com.valrerel.gayhub.ui.profile

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.Moment
import com.valrerel.gayhub.event.CommentEvent
import com.valrerel.gayhub.event.LikeEvent
import com.valrerel.gayhub.event.MomentDeletedEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.viewbinder.MomentViewBinder
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class MomentListFragment : PagingFragment<Moment>() {

    companion object {

        /**
         * The uid reaches the fragment only through the arguments bundle, so a fragment created
         * any other way fails in onCreate.
         */
        fun newInstance(uid: String): MomentListFragment = MomentListFragment().apply {
            arguments = bundleOf("uid" to uid)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This clears the app-wide my flag that onCreate set to true.
        GayHubApp.instance.my = false
    }

    private lateinit var uid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GayHubApp.instance.my = true
        // checkNotNull throws IllegalStateException when the argument is missing, so the failure
        // happens here and not at load time.
        uid = checkNotNull(arguments?.getString("uid"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView.run {
            // The top padding is 10 dp and the bottom padding is 76 dp, converted with the system
            // density. At density 2.0 that gives 20 px and 152 px. With clipToPadding off, rows
            // scroll into the padded area instead of being cut off at its edge.
            setPadding(paddingLeft, (10 * Resources.getSystem().displayMetrics.density).toInt(), paddingRight, (76 * Resources.getSystem().displayMetrics.density).toInt())
            clipToPadding = false
        }
    }

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(Moment::class.java, MomentViewBinder(true))
        // The adapter's list is never edited in place. Each handler swaps in a changed copy before
        // it notifies.
        RxBus.event<CommentEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@MomentListFragment, Lifecycle.Event.ON_DESTROY)))
                .subscribe({
                    adapter.items.forEachIndexed { i, o ->
                        if ((o as? Moment)?.did?.toString() == it.momentId) {
                            val items = adapter.items.toMutableList()
                            // A null comment_num counts as 0, so the first comment on such a
                            // moment shows as 1.
                            items[i] = o.copy(comment_num= (o.comment_num ?: 0) + 1)
                            adapter.items = items
                            adapter.notifyItemChanged(i)
                        }
                    }
                })
        RxBus.event<LikeEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@MomentListFragment, Lifecycle.Event.ON_DESTROY)))
                .subscribe({
                    adapter.items.forEachIndexed { i, o ->
                        if ((o as? Moment)?.did?.toString() == it.momentId) {
                            val items = adapter.items.toMutableList()
                            // A like adds 1 and sets is_dynamic_follow to 1. An unlike subtracts 1 and
                            // sets it to 0.
                            items[i] = o.copy(dynamic_follow_num = (o.dynamic_follow_num ?: 0) + (if (it.isLike) 1 else -1),is_dynamic_follow = if (it.isLike) 1 else 0)
                            adapter.items = items
                            adapter.notifyItemChanged(i)
                        }
                    }
                })
        RxBus.event<MomentDeletedEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@MomentListFragment, Lifecycle.Event.ON_DESTROY)))
                .subscribe({
                    adapter.items.forEachIndexed { i, o ->
                        if ((o as? Moment)?.did?.toString() == it.momentId) {
                            val items = adapter.items.toMutableList()
                            items.removeAt(i)
                            adapter.items = items
                            // If the removal leaves no items, the whole list is refreshed instead
                            // of animating the removal of one row.
                            if (adapter.items.isEmpty())
                                adapter.notifyDataSetChanged()
                            else
                                adapter.notifyItemRemoved(i)
                        }
                    }
                })
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Moment>> {
        // The arguments go in the order uid, pageSize, page. The Single emits the list of the
        // mapped response.
        return Repository.restApi.my_dmc(uid, pageSize,page)
                .map(ApiResponseMapper())
                .map { it.list }
    }
}
