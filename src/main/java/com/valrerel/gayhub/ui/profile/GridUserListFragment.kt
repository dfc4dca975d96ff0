/*
 * Base for grid-paged lists of Friend cards. Subclasses supply the card binder and the page
 * loader. This class keeps each card's follow flag in step with FollowEvent posts on RxBus. It
 * subscribes once the paging base hands over its adapter, and the subscription lasts until the
 * fragment itself is destroyed.
 */
package com.valrerel.gayhub.ui.profile

import androidx.lifecycle.Lifecycle
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.ui.common.GridPagingFragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers

abstract class GridUserListFragment : GridPagingFragment<Friend>() {

    /**
     * Registered for every Friend item, so each subclass picks which binder renders its cards.
     */
    abstract val friendViewBinder: FriendCardViewBinder
    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(Friend::class, friendViewBinder)
        RxBus.event(FollowEvent::class)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy { event ->
                adapter.items.forEachIndexed { i, o ->
                    if ((o as? Friend)?.uid == event.uid) {
                        // A new list holding a copied Friend is assigned instead of editing in
                        // place, then only that position is redrawn.
                        adapter.items = adapter.items.toMutableList().also { list ->
                            list[i] = o.copy(isFollowed = event.isFollow)
                        }
                        adapter.notifyItemChanged(i)
                    }
                }
            }
    }
}
