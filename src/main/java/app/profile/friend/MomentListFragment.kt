/*
 * Shows a paged list of moments for the user whose uid is passed in the fragment arguments,
 * loading each page through my_dmc and reducing the response to its list. onCreate must read the
 * uid before onLoadData can use it, so the fragment is meant to be built with newInstance. Once
 * the adapter exists, two RxBus subscriptions patch rows in place: comment events raise a moment's
 * comment count, and like events change its like count and flag. Both run on the main thread and
 * end at ON_DESTROY.
 */
package app.profile.friend

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.viewbinder.MomentViewBinder
import com.valrerel.gayhub.event.CommentEvent
import com.valrerel.gayhub.event.LikeEvent
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.tool.ApiResponseMapper
import app.util.RxBus
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.data.entity.Moment
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function

class MomentListFragment : PagingFragment<Moment>() {

    companion object {

        fun newInstance(uid: String): MomentListFragment {
            return MomentListFragment().apply {
                arguments = bundleOf("uid" to uid)
            }
        }
    }

    private lateinit var uid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing uid argument fails here at creation rather than later, when the first page
        // loads.
        uid = arguments?.getString("uid") ?: throw IllegalStateException("Required value was null.")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Converts dp to pixels with the system density; at density 2.0 the top padding is 20 px
        // and the bottom 152 px, and toInt drops any fraction.
        val topMargin = (10 * Resources.getSystem().displayMetrics.density).toInt()
        val bottomMargin = (76 * Resources.getSystem().displayMetrics.density).toInt()
        recyclerView
                .setPadding(recyclerView.paddingLeft, topMargin, recyclerView.paddingRight, bottomMargin)
        // Lets rows scroll through the padded area instead of being cut off at its edge.
        recyclerView.clipToPadding = false
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Moment>> {
        // my_dmc takes the page size before the page number.
        return Repository.restApi
                .my_dmc(uid, pageSize, page)
                .map(ApiResponseMapper())
                .map(MomentListMapper)
    }

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(Moment::class.java, MomentViewBinder(true))

        // A new comment bumps the comment count of the matching moment
        RxBus.event<CommentEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    // Every matching row is replaced, not only the first. forEachIndexed walks the
                    // list read at the start, while each copy comes from the current
                    // adapter.items, so earlier replacements in the same pass are kept.
                    adapter.items.forEachIndexed { index, item ->
                        if ((item as? Moment)?.did?.toString() == it.momentId) {
                            val moment = item as Moment
                            val newItems = adapter.items.toMutableList()
                            // A null comment count counts as 0, so it becomes 1.
                            newItems[index] = moment.copy(comment_num = (moment.comment_num ?: 0) + 1)
                            adapter.items = newItems
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
        // A like or unlike updates the like count and flag of the matching moment
        RxBus.event<LikeEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    adapter.items.forEachIndexed { index, item ->
                        if ((item as? Moment)?.did?.toString() == it.momentId) {
                            val moment = item as Moment
                            val newItems = adapter.items.toMutableList()
                            // With a count of 5, a checked event gives 6 and flag 1, and an
                            // unchecked one gives 4 and flag 0.
                            newItems[index] = moment.copy(dynamic_follow_num = (moment.dynamic_follow_num ?: 0) + if (it.checked) 1 else -1,
                                    is_dynamic_follow = if (it.checked) 1 else 0)
                            adapter.items = newItems
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
    }

    object MomentListMapper : Function<ListData<Moment>, List<Moment>> {
        override fun apply(t: ListData<Moment>): List<Moment> {
            return t.list
        }
    }
}
