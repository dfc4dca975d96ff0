/*
 * Shows users as a stack of cards that can be swiped horizontally, loading them page by page from
 * the REST API. onViewCreated sets up the stack and a LoadMoreCallback that is built with
 * loadUserCards as its loader and that checks each swipe through Actions.request. It also listens
 * for FollowEvent to update follow flags on loaded cards, and it waits for the first Globals.auth
 * update before loading any cards. The callback and loadUserCards share page, swipedCount,
 * cardSwipeBlocked and the adapter's items. onStart clears the swipe block.
 */
package app.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.valrerel.gayhub.viewbinder.UserCardViewBinder
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.GlobalErrorHandler
import com.valrerel.gayhub.tool.Globals
import app.util.RxBus
import com.valrerel.gayhub.tool.ScrollUserCardAction
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.data.entity.ListData
import com.valrerel.gayhub.data.entity.User
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_community.*

class CommunityFragment : Fragment() {
    // Pages start at 1. After a full page of 10 the page moves forward; after a shorter page it
    // goes back to 1, so later loads start again from the first page.
    private var page = 1
    private lateinit var loadMoreCallback: LoadMoreCallback
    // Counts the swipes that were allowed, and this count is passed to ScrollUserCardAction. It
    // goes up before each request and back down when the swipe is refused.
    private var swipedCount = 0
    private var cardSwipeBlocked = false
    private lateinit var adapter: MultiTypeDiffAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_community, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = MultiTypeDiffAdapter()
        loadMoreCallback = object : LoadMoreCallback(adapter, ::loadUserCards) {
            override fun onLoadMore(direction: Direction?) {
                swipedCount += 1
                // The && stops early, so Actions.request is not called while the block is set. A
                // true result keeps the swipe and returns.
                if (!cardSwipeBlocked &&
                        Actions.request(
                                requireContext(),
                                ScrollUserCardAction(swipedCount)
                        )) return
                // The swipe is not allowed: bring the card back
                cardSwipeBlocked = true
                // Scrolls to the position before topPosition. For example, if the swipe moved
                // topPosition from 3 to 4, this scrolls back to 3 and the card returns to the top.
                userCardStack.let {
                    (it.layoutManager as CardStackLayoutManager).let { lm ->
                        it.scrollToPosition(lm.topPosition - 1)
                    }
                }
                swipedCount -= 1
            }
        }
        CardStackLayoutManager(requireContext(), loadMoreCallback)
                .apply {
                    setDirections(Direction.HORIZONTAL)
                    setStackFrom(StackFrom.Top)
                    setTranslationInterval(10.0f)
                    setScaleInterval(0.9f)
                }
                .also {
                    // The shared layout keeps the stack hidden for the grid community.
                    userCardStack.visibility = View.VISIBLE
                    userCardStack.itemAnimator = null
                    userCardStack.layoutManager = it
                }
        // Cards are matched by uid, so a copied User that keeps its uid counts as the same item.
        adapter.register(User::class.java,
                UserCardViewBinder(),
                IdDiffCallback(User::uid)
        )
        userCardStack.adapter = adapter
        retryButton.setOnClickListener {
            retryButton.visibility = View.GONE
            loadUserCards()
        }
        RxBus.observe(FollowEvent::class)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy(onNext = { s ->
                    adapter.items
                            .forEachIndexed { i, it ->
                                if ((it as? User)?.uid == s.uid) {
                                    // forEachIndexed goes through the list taken before the loop.
                                    // Each match sets a new copy of the list, and since its size
                                    // does not change, i still points at the same card. If several
                                    // cards match, the changes build up.
                                    adapter.items = (adapter.items.toMutableList().also { l ->
                                        l[i] = (it as User).copy(is_follow = if (s.checked) 1 else 0)
                                    })
                                    adapter.notifyItemChanged(i)
                                }
                            }
                })
        // Load the cards on the first authorization update, then stop observing
        Globals.auth.observe(this, object : Observer<Authorization> {
            // The observer removes itself, so each view creation loads the first cards only once,
            // even if the authorization changes later.
            override fun onChanged(authorization: Authorization?) {
                Globals.auth.removeObserver(this)
                loadUserCards()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Lets swipes go through Actions.request again each time the fragment starts.
        cardSwipeBlocked = false
    }

    private fun loadUserCards() {
        // Asks for 10 users on the current page. The sex filter comes from Globals.user and can be
        // null when that holds no value.
        Repository.restApi.home_list(10, page, Globals.user.value?.sex)
                .map(ApiResponseMapper())
                .map(ListData<User>::list)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    userCardLoading.visibility = View.VISIBLE
                    loadMoreCallback.setLoading(true)
                }
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy({
                    GlobalErrorHandler.accept(it)
                    userCardLoading.visibility = View.GONE
                    retryButton.visibility = View.VISIBLE
                    loadMoreCallback.setLoading(false)
                }, {
                    userCardLoading.visibility = View.GONE
                    loadMoreCallback.setLoading(false)
                    // Keeps only the last 3 current items and adds the new ones after them. For
                    // example, 8 cards plus 10 new ones give 13 items.
                    adapter.items = (adapter.items.takeLast(3) + it)
                    // 10 is the page size asked for above.
                    if (it.size >= 10) {
                        page += 1
                    } else {
                        page = 1
                    }
                })
    }
}
