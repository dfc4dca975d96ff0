/*
 * Shows a paged grid of user cards in two modes, recommended and nearby. In recommended mode a row
 * of new users is put first. Filter values in the shared UserListViewModel, the mode tabs, the
 * login state and pull-to-refresh all go through reload(), which resets paging, empties the
 * adapter and calls loadUserCards(). The paging delegate calls loadUserCards() again for each
 * further page. Nearby mode depends on abode, which refreshLocation() fills from a location fix
 * once coarse location permission is granted, and on the serverPage and abodeType that each
 * response hands back for the next page. Follow events from RxBus patch the matching card in
 * place.
 */
package com.valrerel.gayhub.ui.community

import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.tabs.TabLayout
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.MainActivity
import com.valrerel.gayhub.R
import com.valrerel.gayhub.SharedPreferencesKeys
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.java.SPUtil
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.ScrollGate
import com.valrerel.gayhub.tool.ScrollUserCardAction
import com.valrerel.gayhub.tool.GlobalErrorHandler
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.LocationDataSource
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.viewbinder.NewUserListViewBinder
import com.valrerel.gayhub.viewbinder.UserLiteCardViewBinder
import com.privifen.paging.DefaultPagingFooter
import com.privifen.paging.PagingAdapterDelegate
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.yanzhenjie.permission.AndPermission
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_community.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class CommunityFragment : Fragment() {

    /**
     * Picks what home_list is asked for: RECOMMEND also fetches the new-user row on page 1, while
     * NEARBY sends abode and, after page 1, the server's cursor.
     */
    enum class Mode {
        RECOMMEND, NEARBY
    }

    /**
     * Next home_list page to request; reload() sets it back to 1, and each successful load that
     * doesn't end paging adds one.
     */
    private var page = 1
    /**
     * reload() doesn't reset this, so each first-page load in recommended mode asks for the next
     * batch of new users. It wraps to 1 once a batch comes back with fewer than ten.
     */
    private var newUserPage = 1
    /**
     * Cursor returned with each home_list response; it is sent back only for nearby pages after
     * the first.
     */
    private var serverPage: String? = null
    /**
     * Given to ScrollGate by property reference together with scrollBlocked, so the scroll
     * listener reads and writes both fields; reload() sets it to 1.
     */
    private var lastBlockedCount = -1

    private var disposable: Disposable? = null
    private var newUsersDisposable: Disposable? = null
    private var scrollBlocked = false
    /**
     * Nearby location key: the city alone when province equals city, otherwise "province-city"; it
     * stays null until a location with a city arrives.
     */
    internal var abode: String? = null
    private var abodeType: Int? = null

    internal var mode = Mode.RECOMMEND

    private lateinit var adapter: MultiTypeAdapter
    private lateinit var usersPagingDelegate: PagingAdapterDelegate

    /**
     * Scoped to the activity, so filter changes made on another screen reach the observers
     * registered below.
     */
    private val userListViewModel by activityViewModels<UserListViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_community, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        filterButton.setOnClickListener {
            (activity as MainActivity).showFilter()
        }
        usersRefresher.setColorSchemeResources(R.color.colorSecondary)
        usersRefresher.setOnRefreshListener { reload() }

        (userList.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        (userList.layoutManager as GridLayoutManager).spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                // The new-user row is a List stored at index 0 and spans both columns. Every other
                // position, and a User card sitting at index 0, takes one column.
                override fun getSpanSize(position: Int): Int {
                    return if (position != 0 || adapter.items.getOrNull(position) !is List<*>) {
                        1
                    } else {
                        2
                    }
                }
            }
        // One adapter list holds two item types: single User cards and a List<User> for the
        // new-user row. The cast is needed because List::class.java carries no type argument.
        adapter = MultiTypeAdapter().also {
            it.register(User::class.java, UserLiteCardViewBinder())
            @Suppress("UNCHECKED_CAST")
            it.register(List::class.java as Class<List<User>>, NewUserListViewBinder())
        }
        usersPagingDelegate = PagingAdapterDelegate(adapter, DefaultPagingFooter(true), 3, true)
        usersPagingDelegate.attach(userList) { loadUserCards() }
        // Browsing further is asked for as the grid scrolls down; a refusal undoes the scroll
        // until the screen is resumed again.
        userList.addOnScrollListener(ScrollGate(::scrollBlocked, ::lastBlockedCount) { Actions.request(requireContext(), ScrollUserCardAction(it)) })
        // Each filter change restarts from page 1. LiveData also delivers an already-set value
        // when observing begins, so each filter with a value also triggers a reload when the view
        // is created.
        userListViewModel.bodyType.observe(viewLifecycleOwner) {
            reload()
        }
        userListViewModel.minAge.observe(viewLifecycleOwner) {
            reload()
        }
        userListViewModel.maxAge.observe(viewLifecycleOwner) {
            reload()
        }
        userListViewModel.job.observe(viewLifecycleOwner) {
            reload()
        }
        userListViewModel.online.observe(viewLifecycleOwner) {
            reload()
        }
        RxBus.event<FollowEvent>()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy {
                // Swaps in a copy with the new follow flag and assigns a fresh list rather than
                // changing the item, then redraws only that position.
                adapter.items.forEachIndexed { i, item ->
                    if ((item is User) && item.uid == it.uid) {
                        adapter.items = adapter.items.toMutableList().also { list ->
                            list[i] = item.copy(is_follow = if (it.isFollow) 1 else 0)
                        }
                        adapter.notifyItemChanged(i)
                    }
                }
            }

        communityModeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) { /* none */
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) { /* none */
            }

            // Choosing nearby switches mode, reloads and asks for location. With no abode yet and
            // the network provider off, an alert offers the location settings. Non-VIP users get
            // the blur flag in nearby mode, and going back to recommended clears it.
            override fun onTabSelected(tab: TabLayout.Tab) {
                fun updateMode() {
                    mode = if (tab.position == 0) {
                        Mode.RECOMMEND
                    } else {
                        Mode.NEARBY
                    }
                    userListViewModel.mode = mode
                    reload()
                }
                if (tab.position == 1) {
                    updateMode()
                    // The reload just above runs without an abode; refreshLocation() reloads again
                    // when the first abode is set, as long as the mode is still nearby.
                    refreshLocation()
                    if (abode == null) {
                        val locationManager = ContextCompat.getSystemService(requireContext(), LocationManager::class.java)
                        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            requireContext().alert(
                                Appcompat,
                                "请开启位置信息"
                            ) {
                                positiveButton("去开启") { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                                negativeButton(android.R.string.cancel) { }
                            }.show()
                        }
                    }
                    if (GayHubApp.instance.isNotVip()) {
                        GayHubApp.instance.isblurry = true
                    }
                } else {
                    GayHubApp.instance.isblurry = false
                    updateMode()
                }
            }

        })
        // Repeated equal auth values are skipped. Logging out while on the nearby tab falls back
        // to the first tab, and every auth change reloads the list.
        Globals.auth.distinctUntilChanged().observe(viewLifecycleOwner) {
            if (it == null
                && communityModeTabs.selectedTabPosition != 0) {
                communityModeTabs.selectTab(communityModeTabs.getTabAt(0))
            }
            reload()
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears a block set by ScrollGate, so browsing can be asked for again after the screen
        // comes back.
        scrollBlocked = false
    }

    override fun onStart() {
        super.onStart()
        // Each time the fragment starts in nearby mode, the location is fetched again.
        if (mode == Mode.NEARBY) {
            refreshLocation()
        }
    }

    internal fun refreshLocation() {
        AndPermission.with(this).runtime().permission(
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ).onGranted {
            // Only the first fix of each call is used, and the subscription ends at ON_DESTROY.
            LocationDataSource.observe()
                .firstElement()
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy { location ->
                    // The user's position is sent to the server once (it finds nearby users by it).
                    val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
                    // Skipped when no one is logged in or the locationSaved preference is already
                    // true; a failed save is ignored.
                    if (Globals.auth.value != null && !preferences.getBoolean(SharedPreferencesKeys.locationSaved, false)) {
                        Repository.restApi.saveLocation(location.longitude.toString(), location.latitude.toString())
                            .onErrorComplete().subscribe()
                    }
                    if (location.city != null) {
                        val lastAbode = abode
                        // Example: province "A" with city "A" gives "A"; province "A" with city
                        // "B" gives "A-B".
                        abode = if (location.province == location.city) {
                                location.city
                            } else "${location.province}-${location.city}"
                        // Reloads only when the first abode arrives in nearby mode; later fixes
                        // just replace abode for the next request.
                        if (mode == Mode.NEARBY && lastAbode == null) {
                            reload()
                        }
                    }
                }
        }.start()
    }

    fun reload() {
        page = 1
        lastBlockedCount = 1
        // The old size is read before clearing so the exact removed range is reported; an empty
        // list reports nothing.
        val size = adapter.items.size
        adapter.items = emptyList()
        if (size > 0) adapter.notifyItemRangeRemoved(0, size)
        // The spinner is turned off in both the success and the error path of loadUserCards().
        usersRefresher.isRefreshing = true
        loadUserCards()
    }

    private fun loadUserCards() {
        // Cancelling both pending requests keeps a response from an earlier load from being
        // appended after reload() has cleared the list. Only a first-page load, which asks for new
        // users again, cancels the new-user request; a later page leaves it running.
        disposable?.dispose()
        if (page == 1) newUsersDisposable?.dispose()
        if (mode == Mode.RECOMMEND && page == 1) {
            // Runs alongside home_list, and its result is put at the front of the list. This keeps
            // the row at index 0 whichever request finishes first.
            newUsersDisposable = Repository.restApi.newcommer_list(10, newUserPage)
                .map(ApiResponseMapper())
                .map { it.list }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy {
                    // Example: a batch of 10 moves newUserPage from 2 to 3; a batch of 7 sets it
                    // back to 1.
                    if (it.size >= 10) {
                        newUserPage++
                    } else {
                        newUserPage = 1
                    }
                    if (it.isNotEmpty()) {
                        adapter.items = listOf(it) + adapter.items
                        usersPagingDelegate.notifyDataSetChanged()
                    }
                }
        }
        // Sends sex only when the userSex flag is true, otherwise 0. serverPage and abodeType go
        // only with nearby pages after the first, and abode goes in nearby mode. A particular job
        // literal becomes null, and the online filter becomes 0, 1 or null.
        disposable = Repository.restApi.home_list(
            10,
            page,
            if (Globals.userSex.value == true) Globals.user.value?.sex else 0,
            if (mode == Mode.NEARBY && page != 1) serverPage else null,
            if (mode == Mode.NEARBY && page != 1) abodeType else null,
            if (mode == Mode.NEARBY) abode else null,
            userListViewModel.bodyType.value?.id,
            userListViewModel.minBirthday,
            userListViewModel.maxBirthday,
            userListViewModel.job.value.let { if (it == "不限") null else it },
            userListViewModel.online.value.let { when(it) {
                UserFilterFragment.OFFLINE -> 0
                UserFilterFragment.ONLINE -> 1
                else -> null
            } }
        )
            .map(ApiResponseMapper())
            .doOnSuccess {
                // Kept before the response is reduced to its list, so the next nearby page can
                // send these values back.
                serverPage = it.serverPage
                abodeType = it.abodeType
            }
            .map { it.list }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy(
                onError = {
                    usersRefresher.isRefreshing = false
                    usersPagingDelegate.fail()
                    GlobalErrorHandler.accept(it)
                },
                onSuccess = {
                    usersRefresher.isRefreshing = false
                    adapter.items += it
                    usersPagingDelegate.notifyDataSetChanged()
                    if (it.isEmpty() && (mode != Mode.NEARBY || page != 1)) {
                        usersPagingDelegate.noMore()
                    } else {
                        page++
                        usersPagingDelegate.success()
                    }
                    if (mode != Mode.NEARBY && it.size > 4) {
                        SPUtil.putString("vip1", it[0].header_url)
                        SPUtil.putString("vip2", it[1].header_url)
                        SPUtil.putString("vip3", it[2].header_url)
                        SPUtil.putString("vip4", it[3].header_url)
                    }
                }
            )
    }
}
