/*
 * Lists the users who follow the current user, page by page, on top of UserListFragment, with rows
 * bound by FollowerViewBinder. The base class calls onLoadData with a page and page size, and the
 * result is the follow_me response turned into Friend objects. After the view is created, each
 * NewFollowerEvent posted on RxBus triggers a refresh on the main thread. That subscription ends
 * when the view lifecycle reaches ON_DESTROY.
 */
package com.valrerel.gayhub.ui.profile

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.event.NewFollowerEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

open class FollowerListFragment : UserListFragment() {
    override val friendViewBinder: FriendViewBinder = FollowerViewBinder()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reload the list whenever a new follower arrives, until the view is destroyed
        RxBus.event<NewFollowerEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<NewFollowerEvent>(
                        AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy(onNext = {
                    if (pagingDelegate.isAttached) {
                        // The isAttached check skips the refresh while pagingDelegate is not
                        // attached, so an event at that point does nothing.
                        pagingDelegate.refresh()
                    }
                })
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Friend>> {
        // ApiResponseMapper yields a value with a list, and each entry becomes a Friend through
        // toFriend() with no argument, so an empty page gives an empty list.
        return Repository.restApi
                .follow_me(pageSize = pageSize, page = page)
                .map(ApiResponseMapper())
                .map { it.list.map { follower -> follower.toFriend() } }
    }
}
