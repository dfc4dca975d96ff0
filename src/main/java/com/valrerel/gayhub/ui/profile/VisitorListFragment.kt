/*
 * Visitor list screen that loads pages from look_info and shows each visitor as a Friend card
 * through VisitorCardViewBinder. It reloads the list whenever a NewVisitorEvent arrives. It shows
 * or hides the iv_himg1 image according to VIP status, and a tap on that image opens the member
 * dialog route.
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
import com.valrerel.gayhub.event.NewVisitorEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import me.drakeet.floo.Floo

class VisitorListFragment : GridUserListFragment() {

    override val friendViewBinder: FriendCardViewBinder = VisitorCardViewBinder()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the view lifecycle rather than the fragment's, so the subscription ends with
        // each view and is made again when the view is recreated.
        RxBus.event(NewVisitorEvent::class)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy {
                // Refreshes only while the paging delegate is attached, so an event arriving
                // outside that window does nothing.
                if (pagingDelegate.isAttached)
                    pagingDelegate.refresh()
            }

        // Visible only for non-VIP users; the click listener below is set either way, but a GONE
        // view cannot be tapped.
        if (GayHubApp.instance.isNotVip()) {
            requireView().findViewById<ImageView>(R.id.iv_himg1).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.iv_himg1).visibility = View.GONE
        }

        requireView().findViewById<ImageView>(R.id.iv_himg1)
            .setOnClickListener {
                context?.let { context ->
                    Floo.navigation(context, Routes.memberDialog).start()
                }
            }
    }

    /**
     * The API takes pageSize before page; each visitor is converted with toFriend so the shared
     * Friend binder and follow syncing apply.
     */
    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Friend>> = Repository.restApi
        .look_info(pageSize, page)
        .map(ApiResponseMapper())
        .map { it.list.map { visitor -> visitor.toFriend() } }
}
