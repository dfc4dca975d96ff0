/*
 * Serves as the base for paged user lists. It registers the subclass's friendViewBinder for Friend
 * rows and keeps each row's follow state in step with FollowEvents from RxBus until the fragment
 * is destroyed. Subclasses supply the binder and the page loading.
 */
package app.profile.friend

import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.ui.common.PagingFragment
import app.util.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.ui.profile.Friend
import com.drakeet.multitype.MultiTypeAdapter
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.android.schedulers.AndroidSchedulers

abstract class UserListFragment : PagingFragment<Friend>() {

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(Friend::class.java, friendViewBinder)
        // A follow or unfollow updates the follow state of the matching user
        RxBus.event<FollowEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribeBy {
                    adapter.items.forEachIndexed { index, item ->
                        if ((item as? Friend)?.uid == it.uid) {
                            val newItems = adapter.items.toMutableList()
                            newItems[index] = (item as Friend).copy(isFollowed = it.checked)
                            adapter.items = newItems
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
    }

    abstract val friendViewBinder: FriendViewBinder
}
