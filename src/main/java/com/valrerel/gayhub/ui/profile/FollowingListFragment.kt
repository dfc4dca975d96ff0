/*
 * Lists the users the current user follows. It reuses FollowerListFragment's screen and its
 * NewFollowerEvent refresh, but loads from my_follow and binds rows with FollowingViewBinder. Once
 * the adapter exists, it listens for FollowEvent on RxBus on the main thread until the fragment
 * itself, not its view, reaches ON_DESTROY. It edits the matching rows in place instead of
 * reloading the page.
 */
package com.valrerel.gayhub.ui.profile

import androidx.lifecycle.Lifecycle
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class FollowingListFragment : FollowerListFragment() {
    override val friendViewBinder: FriendViewBinder = FollowingViewBinder()

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        super.onAdapterCreated(adapter)
        // Update the followed user's row on follow, drop it on unfollow
        RxBus.event<FollowEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<FollowEvent>(
                        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy(onNext = { event ->
                    adapter.items.forEachIndexed { index, item ->
                        if ((item as? Friend)?.uid == event.uid) {
                            // A follow event swaps in a copy of the row with isFollowed set to
                            // true, and an unfollow event removes the row.
                            if (event.isFollow) {
                                val newItems = adapter.items.toMutableList().also {
                                    // copy keeps every other field and only swaps isFollowed, so the
                                    // row at that index gets a new Friend object.
                                    it[index] = item.copy(isFollowed = event.isFollow)
                                }

                                // A new list is assigned instead of changing the adapter's list in
                                // place, and then only that position is redrawn.
                                adapter.items = newItems
                                adapter.notifyItemChanged(index)
                            } else {
                                val newItems = adapter.items.toMutableList().also {
                                    // Removing shifts every later row up by one, so index now
                                    // points at the row that came after the removed one.
                                    it.removeAt(index)
                                }

                                adapter.items = newItems
                                // If the removed row was the last one, for example the only row at
                                // index 0, the list is now empty and the whole data set is
                                // refreshed. Otherwise only that position is animated out.
                                if (adapter.items.isEmpty()) {
                                    adapter.notifyDataSetChanged()
                                } else {
                                    adapter.notifyItemRemoved(index)
                                }
                            }
                        }
                    }
                })
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Friend>> {
        // my_follow pages are converted with toFriend(true), unlike the follower lists, which call
        // toFriend() with no argument.
        return Repository.restApi
                .my_follow(pageSize = pageSize, page = page)
                .map(ApiResponseMapper())
                .map { it.list.map { follower -> follower.toFriend(true) } }
    }
}
