package app.profile.friend

import androidx.lifecycle.Lifecycle
import app.model.FollowEvent
import app.ui.common.PagingFragment
import app.util.RxBus
import app.util.ext.subscribeWith
import com.drakeet.multitype.MultiTypeAdapter
import com.uber.autodispose.android.lifecycle.autoDisposable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Subclasses supply the row binder and the page loading; this class keeps follow state in step
 * with FollowEvent.
 */
abstract class UserListFragment : PagingFragment<Friend>() {

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(Friend::class.java, friendViewBinder)
        // A follow or unfollow updates the follow state of the matching user
        RxBus.event<FollowEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .autoDisposable(this, Lifecycle.Event.ON_DESTROY)
                .subscribeWith {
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
