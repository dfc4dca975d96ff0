/*
 * Shows the users the current account follows, reusing the follower list but fetching from
 * my_follow and mapping with FollowingMapper. Once the adapter exists, it listens on RxBus for
 * FollowEvent on the main thread until ON_DESTROY. It patches matching rows in place, so the list
 * tracks follow changes made elsewhere.
 */
package app.profile.friend

import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import app.util.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.data.entity.Follower
import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.ui.profile.Friend
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.android.lifecycle.autoDispose

class FollowingListFragment : FollowerListFragment() {

    override val friendViewBinder: FriendViewBinder = FollowingViewBinder()

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        super.onAdapterCreated(adapter)
        // Keep the list in sync with follow/unfollow events
        RxBus.event<FollowEvent>()
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy(onNext = { state ->
                adapter.items.forEachIndexed { i, o ->
                    val fUid = (o as? Friend)?.uid
                    // Rows that are not a Friend give a null uid and are skipped. For example, an
                    // event for the uid at row 2 with checked true rewrites row 2 as a copy with
                    // isFollowed set; with checked false, row 2 is removed.
                    if (fUid == state.uid) {
                        if(state.checked) {
                            val items = adapter.items.toMutableList()
                            items[i] = (o as Friend).copy(isFollowed = state.checked)
                            adapter.items = items
                            adapter.notifyItemChanged(i)
                        }else {
                            adapter.items.toMutableList()
                                .also {
                                    it.removeAt(i)
                                    adapter.items = it
                                    // Removing the last row falls back to a full refresh instead
                                    // of a single-item removal.
                                    if(adapter.items.isEmpty()) adapter.notifyDataSetChanged()
                                    else adapter.notifyItemRemoved(i)
                                }
                        }
                    }
                }
            })
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Friend>> {
        return Repository.restApi.my_follow(pageSize, page)
            .map(ApiResponseMapper())
            .map(FollowingMapper)
    }

    object FollowingMapper : Function<ListData<Follower>, List<Friend>> {
        override fun apply(listData: ListData<Follower>): List<Friend> {
            // This works like FollowerMapper, except each entry is converted with toFriend(true).
            return listData.list.map {follower ->
                follower.toFriend(true)
            }
        }
    }
}
