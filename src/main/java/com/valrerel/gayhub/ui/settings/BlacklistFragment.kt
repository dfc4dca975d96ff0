/*
 * Lists blacklisted users one page at a time and keeps the rows in step with BlacklistEvent
 * messages from RxBus. onLoadData turns one page of the blacklist request into User rows.
 * onAdapterCreated registers the row binder and listens for events until ON_DESTROY. Rows are
 * matched by uid, then updated or removed in place.
 */
package com.valrerel.gayhub.ui.settings

import androidx.lifecycle.Lifecycle
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.event.BlacklistEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.ui.common.PagingFragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class BlacklistFragment : PagingFragment<User>() {
    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(User::class.java, BlacklistUserViewBinder())
        // Events are handled on the main thread because adapter items and notify calls are touched
        // there. AutoDispose ends the subscription at ON_DESTROY so it cannot outlive the
        // fragment.
        RxBus.event<BlacklistEvent>()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy {
                // Indices come from the list as it was when the loop began, so index is the
                // position the adapter showed before this pass.
                for ((index, item) in adapter.items.withIndex()) {
                    if ((item as? User)?.uid == it.uid) {
                        // A user who is still blacklisted keeps the row, with is_black set to 1 on
                        // a copy placed into a rebuilt list.
                        if (it.isBlack) {
                            adapter.items = adapter.items.toMutableList().apply {
                                this[index] = item.copy(is_black = if (it.isBlack) 1 else 0)
                            }
                            adapter.notifyItemChanged(index)
                        } else {
                            // An unblacklisted user is dropped. Removing the last row calls
                            // notifyDataSetChanged, which redraws the whole list instead of
                            // animating one removal.
                            adapter.items = adapter.items - item
                            if (adapter.items.isEmpty()) {
                                adapter.notifyDataSetChanged()
                            } else {
                                adapter.notifyItemRemoved(index)
                            }
                        }
                    }
                }
            }
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<User>> {
        // Arguments are passed in pageSize, page order. After ApiResponseMapper, each entry's
        // user_info becomes a row.
        return Repository.restApi.my_black(pageSize, page)
            .map(ApiResponseMapper())
            .map { it.list.map { it.user_info } }
    }
}
