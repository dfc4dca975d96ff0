/*
 * This is the base for paged lists of Friend rows. A subclass supplies the view binder, and this
 * class registers it and keeps each row's follow state in step with FollowEvent from RxBus. Rows
 * are matched by uid, updates run on the main thread, and the subscription ends at ON_DESTROY.
 */
package com.valrerel.gayhub.ui.profile

import androidx.lifecycle.Lifecycle
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.ui.common.PagingFragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers

abstract class UserListFragment : PagingFragment<Friend>() {

    /**
     * This binder is read in onAdapterCreated and registered for Friend items.
     */
    abstract val friendViewBinder: FriendViewBinder

    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(Friend::class.java, friendViewBinder)
        RxBus.event<FollowEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@UserListFragment, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy {
                    adapter.items.forEachIndexed { i, o ->
                        if ((o as? Friend)?.uid == it.uid) {
                            val items = adapter.items.toMutableList()
                            // Only isFollowed changes. It is set on a copy, and the copied list
                            // replaces the adapter's items.
                            items[i] = o.copy(isFollowed = it.isFollow)
                            adapter.items = items
                            adapter.notifyItemChanged(i)
                        }
                    }
                }
    }
}
