/*
 * Shows the user's blacklist as a paged list of User rows and keeps the rows in step with
 * BlacklistEvent broadcasts. Pages come from onLoadData. onAdapterCreated registers the row binder
 * and subscribes to BlacklistEvent, whose handler rewrites the adapter's items by uid. AutoDispose
 * ends that subscription at ON_DESTROY.
 */
package app.settings.blacklist

import androidx.lifecycle.Lifecycle
import com.valrerel.gayhub.event.BlacklistEvent
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.tool.ApiResponseMapper
import app.util.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.data.entity.User
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class BlacklistFragment : PagingFragment<User>() {
    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        adapter.register(User::class.java, BlacklistUserViewBinder())
        // Events are observed on the main thread because the handler replaces adapter.items and
        // calls notify methods, which RecyclerView expects on the UI thread.
        RxBus.event<BlacklistEvent>()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy(onNext = { flag ->
                adapter.items.forEachIndexed { index, any ->
                    val user = any as? User
                    // Rows are matched by uid, so every row carrying the event's uid is affected.
                    if (user?.uid == flag.uid) {
                        if (flag.checked) {
                            val list = adapter.items.toMutableList()
                            // A copied User in a new list is assigned, so the row stays and only
                            // its is_black value becomes 1.
                            list[index] = (any as User).copy(is_black = 1)
                            adapter.items = list
                            adapter.notifyItemChanged(index)
                        } else {
                            // An unchecked event drops the row. With items [A, B, C] and B's uid,
                            // items become [A, C] and notifyItemRemoved(1) runs. If nothing is
                            // left, a full refresh runs instead.
                            adapter.items = adapter.items - any
                            if (adapter.items.isEmpty()) {
                                adapter.notifyDataSetChanged()
                            } else {
                                adapter.notifyItemRemoved(index)
                            }
                        }
                    }
                }
            })
    }

    /**
     * my_black takes pageSize before page.
     */
    override fun onLoadData(page: Int, pageSize: Int): Single<out List<User>> =
        Repository.restApi.my_black(pageSize, page)
            .map(ApiResponseMapper())
            .map {
                // The mapped response's list holds wrapper entries, and only each entry's
                // user_info is handed to the pager.
                it.list.map { user -> user.user_info }
            }
}
