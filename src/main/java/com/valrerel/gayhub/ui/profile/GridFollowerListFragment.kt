/*
 * Shows the follower list in GridUserListFragment's grid layout, with cards bound by
 * FollowerCardViewBinder and pages loaded from follow_me just as FollowerListFragment loads them.
 * After the view is created, it subscribes to NewFollowerEvent for refreshes, tied to the view
 * lifecycle. It then sets up the iv_himg2 image, shown or hidden by the isNotVip check, with a
 * click that opens Routes.memberDialog through Floo.
 */
package com.valrerel.gayhub.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.event.NewFollowerEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import me.drakeet.floo.Floo

/**
 * Same follower list as FollowerListFragment, built on GridUserListFragment, with an overlay
 * shown only to non-VIP users.
 */
open class GridFollowerListFragment : GridUserListFragment() {
    override val friendViewBinder: FriendCardViewBinder = FollowerCardViewBinder()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reload the list whenever a new follower arrives, until the view is destroyed
        RxBus.event<NewFollowerEvent>()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<NewFollowerEvent>(
                        AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy(onNext = {
                    if (pagingDelegate.isAttached) {
                        // The isAttached guard skips the refresh while pagingDelegate is not
                        // attached, so an event at that point changes nothing.
                        pagingDelegate.refresh()
                    }
                })

        // Non-VIP users see an overlay that opens the membership dialog
        if (GayHubApp.instance.isNotVip()) {
            // iv_himg2 is looked up again for each use, and if the view holds no such ImageView
            // these calls throw.
            requireView().findViewById<ImageView>(R.id.iv_himg2).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.iv_himg2).visibility = View.GONE
        }
        // The listener is set whatever the VIP state is, but a GONE view gets no clicks, so only
        // non-VIP users can reach the dialog.
        requireView().findViewById<ImageView>(R.id.iv_himg2).setOnClickListener {
            // context?.let skips navigation when the fragment has no context.
            context?.let {
                Floo.navigation(it, Routes.memberDialog).start()
            }
        }
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Friend>> {
        // The request and the toFriend() conversion match FollowerListFragment.onLoadData.
        return Repository.restApi
                .follow_me(pageSize = pageSize, page = page)
                .map(ApiResponseMapper())
                .map { it.list.map { follower -> follower.toFriend() } }
    }
}
