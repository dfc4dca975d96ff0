/*
 * Runs a paged moment feed whose first page pairs a newcomer user strip with moments, while later
 * pages load moments only. The whole newcomer list sits as one List item at index 0 and is drawn
 * by its own binder; FullPageChecker ignores that item when deciding whether more pages exist. A
 * scroll listener asks Actions for permission on each downward scroll and undoes the scroll once
 * it is refused. Feed, comment, like and follow events from RxBus either reload the list or swap
 * single Moment entries in the adapter for updated copies.
 */
package moment.list

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.viewbinder.MomentViewBinder
import com.valrerel.gayhub.viewbinder.NewUserListViewBinder
import app.model.FeedEvent
import com.valrerel.gayhub.event.LikeEvent
import com.valrerel.gayhub.event.CommentEvent
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.data.Repository
import com.privifen.paging.DefaultPagingFooter
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.PagingDelegate
import app.util.RxBus
import com.valrerel.gayhub.tool.ScrollMomentAction
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.data.entity.Moment
import com.valrerel.gayhub.data.entity.User
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

class MomentListFragment : PagingFragment<Any>() {

    /**
     * Set by the scroll listener after Actions refuses; only onStart clears it, so scrolling stays
     * blocked until the fragment starts again.
     */
    private var scrollBlocked = false

    override fun onCreatePagingDelegate(): PagingDelegate<Any> {
        // hasMore counts only Moment items, so the user-list item on page 1 does not count toward
        // the threshold of ten.
        return PagingDelegate(
                recyclerView,
                adapter,
                pagingFooter = DefaultPagingFooter(true),
                swipeRefreshLayout = swipeRefresh,
                hasMore = { _, items -> FullPageChecker(items) },
                onLoadItem = ::onLoadData
        )
    }

    override fun onStart() {
        super.onStart()
        scrollBlocked = false
    }

    /**
     * Separate from the paging page argument, this tracks the newcomer list's own page and
     * survives refreshes, so each reload of page 1 asks for the next batch.
     */
    private var page = 1
    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Any>> {
        // Inside this method, plain page is the paging parameter and this.page is the newcomer
        // counter.
        if (page == 1) {
            val newUsers = Repository.restApi
                    .newcommer_list(10, this.page)
                    .map(ApiResponseMapper())
                    .map(UserListMapper)
                    .doOnSuccess { list ->
                        if (list.size >= 10) {
                            // A full batch of 10 users moves on, so page 3 becomes 4. A short
                            // batch, such as 4 users, wraps back to page 1.
                            this.page++
                        }
                        else {
                            this.page = 1
                        }
                    }
            val moments = Repository.restApi
                    .discover_list(pageSize, page, Globals.user.value?.sex)
                    .map(ApiResponseMapper())
                    .map(MomentListMapper)

            // The zip emits only when both requests succeed, so either one failing fails the whole
            // first page.
            return newUsers.zipWith(moments, object : BiFunction<List<User>, List<Moment>, List<Any>> {
                override fun apply(t1: List<User>, t2: List<Moment>): List<Any> {
                    // The user list is added as one element rather than spread, giving
                    // [List<User>, moment1, moment2, ...].
                    return mutableListOf<Any>(t1).also {
                        it.addAll(t2)
                    }
                }
            })
        }
        // Pages after the first carry moments only.
        return Repository.restApi
                .discover_list(pageSize, page, Globals.user.value?.sex)
                .map(ApiResponseMapper())
                .map(MomentPageMapper)
    }

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        // The unchecked cast is needed because List::class.java has no type argument, so any List
        // item in the adapter goes to NewUserListViewBinder.
        adapter.register(List::class.java as Class<List<User>>, NewUserListViewBinder())
        adapter.register(Moment::class.java, MomentViewBinder())

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and scrolls with no vertical movement are never checked.
                if (dy <= 0) return
                // Undo the scroll once further browsing has been refused
                if (scrollBlocked) {
                    recyclerView.stopScroll()
                    // Scrolling back by -dy cancels the offset that was just applied.
                    recyclerView.scrollBy(0, -dy)
                    return
                }
                val manager = recyclerView.layoutManager as LinearLayoutManager
                val last = manager.findLastVisibleItemPosition()
                // Permission depends on how far down the list the user has reached, given by the
                // last visible position.
                val canPerform = Actions.request(requireContext(), ScrollMomentAction(last))
                if (!canPerform) {
                    scrollBlocked = true
                    recyclerView.stopScroll()
                    recyclerView.scrollBy(0, -dy)
                }
            }
        })
        // Each subscription is disposed at ON_DESTROY.
        RxBus.observe(FeedEvent::class)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy {
                    // Reloading from page 1 also fetches the next newcomer batch, through the
                    // this.page counter.
                    pagingDelegate.refresh()
                }
        RxBus.observe(CommentEvent::class)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe { holder ->
                    adapter.items.forEachIndexed { index, data ->
                        if ((data as? Moment)?.did?.toString() == holder.momentId) {
                            // The item is replaced in a fresh copy of the list, which is then
                            // assigned back, and only that position is redrawn.
                            val list = adapter.items.toMutableList()
                            (data as Moment).apply {
                                // A null count is read as 0, so null becomes 1 and 5 becomes 6.
                                list[index] = copy(comment_num = (comment_num ?: 0) + 1)
                            }
                            adapter.items = list
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
        RxBus.observe(LikeEvent::class)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe { flag ->
                    adapter.items.forEachIndexed { index, data ->
                        if ((data as? Moment)?.did?.toString() == flag.momentId) {
                            val list = adapter.items.toMutableList()
                            // A checked like sets is_dynamic_follow to 1 and adds 1 to the count,
                            // where null counts as 0 and so becomes 1. An unchecked like sets 0
                            // and subtracts 1.
                            list[index] = (data  as Moment).copy(is_dynamic_follow = if (flag.checked) 1 else 0)
                                    .run { copy(dynamic_follow_num = (dynamic_follow_num ?: 0) + if (flag.checked) 1 else -1) }
                            adapter.items = list
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
        RxBus.observe(FollowEvent::class)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy { state ->
                    adapter.items.forEachIndexed { index, data ->
                        if ((data as? Moment)?.uid == state.uid) {
                            val list = adapter.items.toMutableList()
                            list[index] = (data as Moment).copy(user_info = (data.user_info.copy(is_follow = if (state.checked) 1 else 0)))
                            adapter.items = list
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
    }
}
