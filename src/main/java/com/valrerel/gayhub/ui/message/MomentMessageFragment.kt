/*
 * Shows the user's moment messages as a paged list fetched from the REST API and reloads it when
 * comment or reply events arrive. PagingFragment calls onAdapterCreated to register the row binder
 * and onLoadData for each page. onViewCreated subscribes to the event bus, and the subscription is
 * tied to the view's lifecycle.
 */
package com.valrerel.gayhub.ui.message

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Lifecycle

import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.MomentMessage
import com.valrerel.gayhub.event.NewCommentEvent
import com.valrerel.gayhub.event.NewReplyEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.viewbinder.MomentMessageViewBinder
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class MomentMessageFragment : PagingFragment<MomentMessage>() {
    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(MomentMessage::class.java, MomentMessageViewBinder())
    }

    /**
     * The subscription ends at the view lifecycle's ON_DESTROY, not the fragment's, so a recreated
     * view subscribes again instead of stacking subscriptions.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reload the list whenever a new comment or reply arrives
        Flowable.merge(RxBus.event(NewCommentEvent::class), RxBus.event(NewReplyEvent::class))
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(
                AutoDispose.autoDisposable(
                    AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
                )
            )
            .subscribeBy {
                // Events that arrive while the paging delegate is not attached are dropped, not
                // queued, so no refresh happens later for them.
                if (pagingDelegate.isAttached) {
                    pagingDelegate.refresh()
                }
            }
    }

    /**
     * The API takes the page size before the page number. The response passes through
     * ApiResponseMapper, and only its list is emitted for the page.
     */
    override fun onLoadData(page: Int, pageSize: Int): Single<out List<MomentMessage>> {
        return Repository.restApi.getMomentMessageList(pageSize, page)
            .map(ApiResponseMapper())
            .map { it.list }
    }
}
