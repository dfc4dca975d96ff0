/*
 * Shows a paged feed of moments in one of three modes, picked from a tab row: newest, nearby and
 * followed. Selecting a tab sets mode, empties the adapter and restarts the paging delegate, which
 * then calls onLoadData for each page. The location tab is gated by Actions.request, and it needs
 * a coarse-location fix to fill abode. In location mode, serverPage and abodeType from each
 * response are sent back with the next page. Changes in login, membership or user globals reload
 * the list from the top. RxBus events either reload the list or patch single moments in place.
 */
package com.valrerel.gayhub.ui.moment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.tabs.TabLayout
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.Moment
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.event.CommentEvent
import app.model.FeedEvent
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.event.LikeEvent
import com.valrerel.gayhub.event.MomentDeletedEvent
import com.valrerel.gayhub.event.NewCommentEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.LocationDataSource
import com.valrerel.gayhub.tool.PagingDelegate
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.ScrollGate
import com.valrerel.gayhub.tool.ScrollMomentAction
import com.valrerel.gayhub.tool.SwitchMomentModeAction
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.ui.common.PagingFragment
import com.valrerel.gayhub.viewbinder.MomentViewBinder
import com.privifen.paging.DefaultPagingFooter
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.yanzhenjie.permission.AndPermission
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class MomentFragment : PagingFragment<Any>() {
    /**
     * Set only through switchMode; read by onLoadData, onStart and refreshLocation to choose the
     * endpoint and whether location is needed.
     */
    var mode: Mode = Mode.NEW
    /**
     * Holds "province-city", or the city alone when both are equal; it stays null until the first
     * location fix that has a city, and it is sent only in LOCATION mode.
     */
    var abode: String? = null
    /**
     * Copied from every successful NEW or LOCATION response together with serverPage; both are
     * sent back only for LOCATION pages after the first.
     */
    private var abodeType: Int? = null
    private var serverPage: String? = null

    enum class Mode {
        NEW,
        LOCATION,
        FOLLOW
    }

    override val layoutId: Int = R.layout.fragment_hme_moment_paging

    /**
     * Passed to ScrollGate as property references together with scrollBlocked, so the gate's state
     * outlives each scroll callback; onLoadData sets this to 1 on every first-page load, and
     * onResume clears scrollBlocked.
     */
    private var lastBlockedCount = -1
    private var scrollBlocked = false
    /**
     * Holds the tab to return to when the location tab is refused; it is only set when tab 0 or 2
     * is selected.
     */
    var lastPos: Int = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<TabLayout>(R.id.momentModeTabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Switches the mode to the selected tab and reloads the list from scratch
                fun switchMode() {
                    // Tab positions 0, 1 and 2 map to NEW, LOCATION and FOLLOW; any other position
                    // throws.
                    mode = when (tab.position) {
                        0 -> Mode.NEW
                        1 -> Mode.LOCATION
                        2 -> Mode.FOLLOW
                        else -> error("Unknown tab.position: ${tab.position}")
                    }

                    // The old mode's items are cleared first, so they are not shown while the new
                    // mode's first page loads.
                    adapter.items = emptyList()
                    adapter.notifyDataSetChanged()
                    pagingDelegate.refresh()
                }
                // The location tab takes effect only if Actions.request returns true for
                // SwitchMomentModeAction; the other tabs switch without asking.
                if (tab.position == 1) {



                    if (Actions.request(requireContext(), SwitchMomentModeAction)) {
                        switchMode()
                        if (tab.position == 1) {
                            // The location arrives asynchronously; when it comes and abode was
                            // still null, refreshLocation reloads the list itself.
                            refreshLocation()

                            // With no abode yet and the network location provider off, a dialog
                            // offers to open the system location settings; cancel only closes it,
                            // and a null LocationManager skips the dialog.
                            if (abode == null) {
                                val locationManager = ContextCompat.getSystemService(requireContext(), LocationManager::class.java)

                                if (locationManager != null)
                                    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                        requireContext().alert(Appcompat, "请开启位置信息") {

                                            positiveButton("去开启") {
                                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                            }
                                            negativeButton(android.R.string.cancel) {

                                            }
                                        }.show()
                                    }

                            }
                        }
                    } else {
                        // Go back to the previous tab without triggering this listener again
                        requireView().findViewById<TabLayout>(R.id.momentModeTabs).removeOnTabSelectedListener(this)
                        // The listener is detached around this call, so reselecting the previous
                        // tab does not run switchMode or the gate again; setScrollPosition moves
                        // the indicator to match.
                        requireView().findViewById<TabLayout>(R.id.momentModeTabs).getTabAt(lastPos)?.select()
                        requireView().findViewById<TabLayout>(R.id.momentModeTabs).setScrollPosition(lastPos, 0F, true)
                        requireView().findViewById<TabLayout>(R.id.momentModeTabs).addOnTabSelectedListener(this)
                    }
                } else {
                    lastPos = tab.position
                    switchMode()
                }

            }
        })

        // On logout while another tab is selected, selecting tab 0 runs onTabSelected, which also
        // refreshes; the refresh below then runs on every distinct auth value.
        Globals.auth.distinctUntilChanged().observe(viewLifecycleOwner, Observer { auth ->
            if (auth == null && requireView().findViewById<TabLayout>(R.id.momentModeTabs).selectedTabPosition != 0) {
                requireView().findViewById<TabLayout>(R.id.momentModeTabs).selectTab(requireView().findViewById<TabLayout>(R.id.momentModeTabs).getTabAt(0))
            }
            pagingDelegate.refresh()
        })

    }

    /**
     * The lint warning is suppressed because the location is only read inside the AndPermission
     * onGranted callback.
     */
    @SuppressLint("MissingPermission")
    internal fun refreshLocation() {
        // If the permission is denied, nothing happens. If it is granted, only the first emitted
        // location is used, and the subscription is disposed at the fragment's ON_DESTROY.
        AndPermission.with(this).runtime().permission(Manifest.permission.ACCESS_COARSE_LOCATION).onGranted {
            // A fix without a city is ignored. Province "A" with city "B" gives "A-B", and "B"
            // with "B" gives "B". The list reloads only in LOCATION mode and only when abode was
            // null before, so later fixes just update what the next load sends.
            LocationDataSource.observe().firstElement().`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribeBy(onSuccess = { location ->
                if (location.city == null) return@subscribeBy
                val oldAbode = abode
                abode = if (location.province == location.city) location.city else location.province + "-" + location.city

                if (mode == Mode.LOCATION && oldAbode == null) pagingDelegate.refresh()

            })
        }.start()
    }

    /**
     * hasMore treats page 1 as having more even when it is empty; on later pages, an empty result
     * ends paging.
     */
    override fun onCreatePagingDelegate(): PagingDelegate<Any> {
        val footer = DefaultPagingFooter(true)
        return PagingDelegate(
                recyclerView = recyclerView,
                multiTypeAdapter = adapter,
                pagingFooter = footer,
                swipeRefreshLayout = swipeRefresh,
                hasMore = { page, list ->
                    list.isNotEmpty() || page == 1

                },
                onLoadItem = ::onLoadData)

    }


    override fun onAdapterCreated(adapter: MultiTypeAdapter) {
        // Only Moment items get a view binder in this adapter.
        adapter.register(Moment::class.java, MomentViewBinder())
        // Browsing further is asked for as the list scrolls down; a refusal undoes the scroll
        // until the screen is resumed again.
        recyclerView.addOnScrollListener(ScrollGate(::scrollBlocked, ::lastBlockedCount) { Actions.request(requireContext(), ScrollMomentAction(it)) })

        // Called here because its handlers read and replace adapter.items.
        subscribeEvents()


        // Each global observer below does nothing until the delegate is attached; after that, it
        // jumps to the top before refreshing, so the reload starts from the first item.
        Globals.vip.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            if (!pagingDelegate.isAttached) return@Observer


            recyclerView.scrollToPosition(0)
            pagingDelegate.refresh()
        })
        Globals.memberDisabled.distinctUntilChanged().observe(viewLifecycleOwner, Observer { disabled ->
            if (!pagingDelegate.isAttached) return@Observer


            recyclerView.scrollToPosition(0)
            pagingDelegate.refresh()
        })

        Globals.user.distinctUntilChanged().observe(viewLifecycleOwner, Observer {
            if (!pagingDelegate.isAttached) return@Observer


            recyclerView.scrollToPosition(0)
            pagingDelegate.refresh()
        })
    }

    /**
     * Every subscription receives on the main thread, where the adapter is touched, and is
     * disposed at ON_DESTROY. New comments and published moments reload the whole list; the other
     * events copy matching moments in place.
     */
    private fun subscribeEvents() {
        RxBus.event(NewCommentEvent::class).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe {
            pagingDelegate.refresh()
        }
        // A new moment was published: reload the feed so it shows.
        RxBus.event(FeedEvent::class).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe {
            pagingDelegate.refresh()
        }
        RxBus.event(CommentEvent::class).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe {
            // Moments match when did, as a string, equals momentId. The comment count goes up by
            // one, with null read as 0, so null becomes 1 and 4 becomes 5. The loop walks the list
            // taken when it started, and adapter.items is replaced by a fresh copy for each match.
            adapter.items.forEachIndexed { index, any ->
                if ((any as? Moment)?.did?.toString() == it.momentId) {
                    adapter.items = adapter.items.toMutableList().apply { set(index, any.copy(comment_num = (any.comment_num
                            ?: 0) + 1)) }
                    adapter.notifyItemChanged(index)
                }
            }
        }

        RxBus.event(LikeEvent::class).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe {
            adapter.items.forEachIndexed { index, any ->
                if ((any as? Moment)?.did?.toString() == it.momentId) {
                    // A like adds 1 and an unlike subtracts 1, with null read as 0, so 3 becomes 2
                    // on unlike. The liked flag is set to 1 or 0 to match.
                    adapter.items = adapter.items.toMutableList().apply { set(index, any.copy(dynamic_follow_num = (any.dynamic_follow_num ?: 0) + if (it.isLike) 1 else -1, is_dynamic_follow = if (it.isLike) 1 else 0)) }
                    adapter.notifyItemChanged(index)
                }
            }
        }

        // Matching is by uid rather than did, so every listed moment by that user gets the new
        // follow flag.
        RxBus.event(FollowEvent::class).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribeBy(onNext = {
            adapter.items.forEachIndexed { index, any ->
                if ((any as? Moment)?.uid == it.uid) {
                    adapter.items = adapter.items.toMutableList().apply { set(index, any.copy(user_info = any.user_info.copy(is_follow = if (it.isFollow) 1 else 0))) }
                    adapter.notifyItemChanged(index)
                }
            }
        })

        RxBus.event(MomentDeletedEvent::class).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe {
            adapter.items.forEachIndexed { index, any ->
                if ((any as? Moment)?.did?.toString() == it.momentId) {
                    // When the removal leaves the list empty, the whole data set is invalidated
                    // instead of a single removal.
                    adapter.items = adapter.items.toMutableList().apply { removeAt(index) }
                    if (adapter.items.isEmpty())
                        adapter.notifyDataSetChanged()
                    else
                        adapter.notifyItemRemoved(index)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The location is fetched again each time the fragment starts in LOCATION mode, so abode
        // can follow the device.
        if (mode == Mode.LOCATION) refreshLocation()

    }

    override fun onResume() {
        super.onResume()

        // This lets ScrollGate ask again after the screen comes back.
        scrollBlocked = false
    }

    override fun onLoadData(page: Int, pageSize: Int): Single<out List<Any>> {
        // Starting from page 1 resets ScrollGate's count for the new list.
        if (page == 1) lastBlockedCount = 1
        return when (mode) {
            // The user's sex is sent as a filter only when userSex is true; otherwise 0 is sent,
            // or null if there is no user.
            MomentFragment.Mode.FOLLOW -> Repository.restApi.getFollowMoments(pageSize, page, if (Globals.userSex.value == true) Globals.user.value?.sex else 0, null).map(ApiResponseMapper())
            MomentFragment.Mode.NEW, MomentFragment.Mode.LOCATION -> {
                Log.e("onLoadData", "onLoadData: 1" + GayHubApp.instance.isNotVip)
                Log.e("onLoadData", "onLoadData: 2" + User.isVestAccount(Globals.user.value?.account))
                // Accounts that are not VIP, or that are vest accounts, always get the tourist
                // list, even in LOCATION mode, and abode is never sent for them.
                if (GayHubApp.instance.isNotVip || User.isVestAccount(Globals.user.value?.account)) {
                    Log.e("onLoadData", "tourist_dmc_list: ")
                    Repository.restApi.tourist_dmc_list(pageSize, page, if (Globals.userSex.value == true) Globals.user.value?.sex else 0).map(ApiResponseMapper()).doOnSuccess { momentList ->


                        this.serverPage = momentList.serverPage
                        this.abodeType = momentList.abodeType
                    }

                } else {
                    Log.e("onLoadData", "discover_list: ")
                    // serverPage and abodeType go out only for LOCATION pages after the first, and
                    // abode only in LOCATION mode; the response's values are kept for the next
                    // call.
                    Repository.restApi.discover_list(pageSize, page, if (Globals.userSex.value == true) Globals.user.value?.sex else 0, this.serverPage.takeIf { mode == Mode.LOCATION && page != 1 }, this.abodeType.takeIf { mode == Mode.LOCATION && page != 1 }, if (mode == Mode.LOCATION) this.abode else null).map(ApiResponseMapper()).doOnSuccess { momentList ->
                        this.serverPage = momentList.serverPage
                        this.abodeType = momentList.abodeType
                    }
                }
            }
        }.map { list -> list.list }
    }


}
