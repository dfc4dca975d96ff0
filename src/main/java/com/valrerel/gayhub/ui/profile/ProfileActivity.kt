/*
 * Shows a user's profile, either the signed-in user's own or another user's, picked by a uid or IM
 * id read from the launching intent's URI. onCreate works out which user to show and wires the
 * header buttons and the floating button differently for self and for others. It then sets up a
 * three-page pager and calls loadUser, whose result is stored in the user field that click
 * handlers, the pager adapter and the RxBus follow and blacklist listeners all read. For self, the
 * loaded user goes into Globals.user and is drawn by its observer; for others it is drawn
 * directly. Most network calls are RxJava chains disposed at ON_DESTROY, while onStart refreshes
 * counters and red points each time the screen becomes visible.
 */
package com.valrerel.gayhub.ui.profile

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.appbar.AppBarLayout
import com.valrerel.gayhub.R
import com.valrerel.gayhub.VivoConfigChecker
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.event.BlacklistEvent
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.ui.common.BottomSheetListDialog
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.ui.member.MemberActivity
import com.valrerel.gayhub.ui.settings.SettingsActivity
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import app.util.RxBus
import com.valrerel.gayhub.tool.extension.hideKeyboard
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.withLoading
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_profile.*
import me.drakeet.floo.Floo
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import timber.log.Timber
import kotlin.math.abs

/**
 * Needs at least a uid or an imId to run; the imId-only case has no uid until user_detail answers.
 */
class ProfileActivity : BackableActivity() {

    /**
     * Taken from the intent's uid query parameter, or the signed-in uid as a fallback; never
     * reassigned after onCreate, so isSelf cannot change once the screen is set up unless the
     * signed-in account changes.
     */
    private var uid: String? = null
    /**
     * Only passed on to user_detail; when set without a uid, the pager stays empty until the
     * loaded user provides a uid.
     */
    private var imId: String? = null

    /**
     * This is recomputed on every read against the current auth value. When uid is null (opened by
     * imId), it is false; with no signed-in uid it is false too.
     */
    private val isSelf: Boolean
        get() {
            val currentUid = Globals.auth.value?.baseInfo?.uid
            return currentUid != null && currentUid == uid
        }

    @SuppressLint("AutoDispose", "CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        uid = intent.data?.getQueryParameter("uid")
        imId = intent.data?.getQueryParameter("imId")
        // Opening with no parameters means showing the signed-in user. If nobody is signed in
        // either, the activity finishes before setContentView, and the return stops every view
        // access below.
        if (uid == null && imId == null) {
            uid = Globals.auth.value?.baseInfo?.uid
            if (uid == null) {
                finish()
                Timber.e("uid == null && imId == null && currentUid == null")
                return
            }
        }

        // Lets the layout draw behind the status bar, so the collapsing header reaches the top
        // edge.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        setContentView(R.layout.activity_profile)

        appbar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            val ratio = abs(verticalOffset) / appbar.totalScrollRange.toFloat()
            profileToolbarColored.alpha = ratio
        })

        settingsButton.visibility = if (isSelf) View.VISIBLE else View.GONE
        moreButton.visibility = if (!isSelf) View.VISIBLE else View.GONE
        chatFab.visibility = if (!isSelf) View.VISIBLE else View.GONE

        // For self the button is a membership entry; for others it is a follow toggle whose
        // selector drawable follows isSelected, set in showUser and toggleFollow.
        profileFab.setImageResource(
            if (isSelf) R.drawable.ic_vip
            else R.drawable.selector_user_detail_follow_fab
        )

        if (isSelf) {
            // Self data is drawn only through this observer; loadUser writes Globals.user instead
            // of calling showUser, and null values are skipped.
            Globals.user.observe(this, Observer { user ->
                if (user == null) return@Observer
                showUser(user)
            })
            settingsButton.setOnClickListener { startActivity<SettingsActivity>() }
            visitCountText.setOnClickListener {
                startActivity<UserListActivity>("type" to UserListActivity.Type.VISIT)
            }
            followersCountText.setOnClickListener {
                startActivity<UserListActivity>("type" to UserListActivity.Type.FOLLOWERS)
            }
            followingCountText.setOnClickListener {
                startActivity<UserListActivity>("type" to UserListActivity.Type.FOLLOWING)
            }
        } else {
            // Reads the loaded user at click time, so taps before user_detail returns, or for a
            // user without an IM id, do nothing.
            chatFab.setOnClickListener {
                val user = user ?: return@setOnClickListener
                val im = user.availableImInfo
                if (im?.im_id == null) return@setOnClickListener
                Floo.navigation(this, Routes.chat(im.im_id, im.jpush_appkey)).start()
            }
            moreButton.setOnClickListener {
                val user = user ?: return@setOnClickListener
                // The first item's label depends on whether the loaded user is already blacklisted
                // (is_black == 1), so position 0 means either blacklist or unblacklist.
                BottomSheetListDialog(this)
                    .addItems(if (user.is_black?.let { it == 1 } == true) "取消拉黑" else "拉黑", "举报")
                    .setOnItemClickListener { position, _ ->
                        when (position) {
                            0 -> {
                                // blacklists the user, or lifts the blacklist if already set
                                val request: () -> Unit = {
                                    Repository.restApi.black(user.uid, user.is_black?.let { it == 1 } != true)
                                        .map(ApiResponseMapper())
                                        .withLoading(this)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                                        .subscribeBy {
                                            // user here is the snapshot taken when the menu was
                                            // opened, so this checks the state before the call:
                                            // is_black null or 0 means the request set the
                                            // blacklist, and the matching toast is shown.
                                            if (user.is_black?.let { it == 1 } != true) {
                                                toast("已拉黑")
                                            } else {
                                                toast("已取消拉黑")
                                            }
                                        }
                                }
                                // Lifting a blacklist runs at once; setting one first asks for
                                // confirmation.
                                if (user.is_black?.let { it == 1 } == true) {
                                    request()
                                } else {
                                    alert(Appcompat, "确定要将他拉黑？") {
                                        negativeButton(android.R.string.cancel) { }
                                        positiveButton(android.R.string.ok) { request() }
                                    }.show()
                                }
                            }
                            // Opens a second sheet of report reasons; the tapped reason's text
                            // itself is sent as the report content.
                            1 -> {
                                BottomSheetListDialog(this)
                                    .addItems("欺诈", "肖像、内容侵权", "人身攻击", "含有毒品、违禁品信息", "政治敏感", "色情", "广告骚扰")
                                    .setOnItemClickListener { _, text ->
                                        alert(Appcompat, "确定要举报该用户？") {
                                            negativeButton(android.R.string.cancel) { }
                                            positiveButton(android.R.string.ok) {
                                                // Reports the user by uid with the tapped reason
                                                // text; the three trailing nulls are passed as they
                                                // stand.
                                                Repository.restApi.rpt_info(text, "user", user.uid, null, null, null)
                                                    .map(ApiResponseMapper())
                                                    .withLoading(this@ProfileActivity)
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .autoDispose(this@ProfileActivity, Lifecycle.Event.ON_DESTROY)
                                                    .subscribeBy { toast("举报成功") }
                                            }
                                        }.show()
                                    }
                                    .show()
                            }
                        }
                    }
                    .show()
            }
            // Keeps the cached user's is_black in step with blacklist changes announced elsewhere,
            // so the menu label is right next time; events for other uids are filtered out.
            RxBus.observe(BlacklistEvent::class)
                .filter { it.uid == user?.uid }
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe { toggleBlack(it.isBlack) }
        }

        if (isSelf) {
            val currentUser = Globals.user.value
            if (currentUser?.memberDisabled == true) {
                profileFab.visibility = View.GONE
            } else {
                // The button stays hidden until the config answer arrives, and the click handler
                // is attached only once the config has been read.
                profileFab.visibility = View.GONE
                Repository.restApi.system_config()
                    .map(ApiResponseMapper())
                    // reads the "vivo" flag from the "android_member_disabled" config entry
                    .map(VivoConfigChecker)
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                    .subscribeBy { disabled ->
                        profileFab.visibility = if (disabled) View.GONE else View.VISIBLE
                        profileFab.setOnClickListener {
                            startActivity<MemberActivity>()
                        }
                    }
            }
        } else {
            // Reads is_follow when tapped: a value of 1 means currently followed, so follow(uid,
            // false) is sent; null or any other value sends follow(uid, true).
            profileFab.setOnClickListener {
                val user = user ?: return@setOnClickListener
                val followState = user.is_follow
                val isUnfollow = followState != null && followState == 1
                Repository.restApi.follow(user.uid, !isUnfollow)
                    .map(ApiResponseMapper())
                    .withLoading(this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                    .subscribeBy {
                        // Same rule as the request: followState is the state before the call, so
                        // null or non-1 means the user was just followed.
                        if (followState == null || followState != 1) {
                            toast("已关注")
                        } else {
                            toast("已取消关注")
                        }
                    }
            }
            // Updates the cached follow state and the button's selected look when a follow change
            // for this user is announced, which is what makes the next tap send the opposite
            // request.
            RxBus.observe(FollowEvent::class)
                .filter { it.uid == user?.uid }
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe { toggleFollow(it.isFollow) }
        }


        // A limit of 2 keeps all three pages alive once created, while the resume-only behavior
        // resumes just the visible fragment.
        profilePager.offscreenPageLimit = 2
        profilePager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            override fun getPageTitle(position: Int): CharSequence? {
                return when (position) {
                    0 -> "动态"
                    1 -> "照片"
                    2 -> "资料"
                    else -> null
                }
            }

            override fun getItem(position: Int): Fragment {
                // Uses the intent uid, or for an imId-only open the loaded user's uid. getCount
                // returns 0 while both are null, so pages are requested only after one exists.
                val userUid = uid ?: user?.uid
                return when (position) {
                    0 -> MomentListFragment.newInstance(userUid!!)
                    1 -> ImageListFragment.newInstance(userUid!!)
                    2 -> UserInfoFragment.newInstance(userUid!!)
                    else -> throw IllegalStateException()
                }
            }

            override fun getCount(): Int {
                // When opened by imId, this stays 0 until loadUser sets user and calls
                // notifyDataSetChanged.
                if (uid == null && user == null) return 0
                return 3
            }
        }
        profilePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Called on every scroll callback, so the keyboard closes as soon as the user
                // starts swiping between pages.
                hideKeyboard()
            }

            override fun onPageSelected(position: Int) { }
        })

        profileTab.setupWithViewPager(profilePager)

        loadUser()

        // Tells the viewed user about the visit, with a deep link back to the visitor's profile.
        // It is sent only when a uid is known, and its result is discarded.
        if (!isSelf) {
            uid?.let {
                Repository.restApi.push_message(it, "有人访问了你的主页", "gayhub://home?uid=$uid", "3")
                    .subscribe() // ignore
            }
        }

    }

    /**
     * Runs on every return to the foreground, so the counters and red points reflect changes made
     * on other screens.
     */
    override fun onStart() {
        super.onStart()
        refreshRedPoint()

        // Requests up to 50 followed users from page 1 and shows the size of the returned list;
        // being disposed at ON_STOP, a reply after the screen leaves view is dropped.
        Repository.restApi.my_follow(50, 1)
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_STOP)
            .subscribeBy { c ->
                followingCountText.text = c.list.size.toString()
            }

    }

    /**
     * Red points are only meaningful for the signed-in user's own profile; for others both are
     * hidden and no request is made.
     */
    private fun refreshRedPoint() {
        if (isSelf) {
            Repository.restApi.check_new_info()
                .map(ApiResponseMapper())
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribeBy { c ->
                    followerRedPoint.visibility = if (c.new_follow_me == true) View.VISIBLE else View.GONE
                }
        } else {
            // Done directly rather than after a request, so a profile of another user never shows
            // a red point from the layout's defaults.
            visitRedPoint.visibility = View.GONE
            followerRedPoint.visibility = View.GONE
        }

        // date_count_info takes no uid: it counts the signed-in user's visitors only.
        if (isSelf) Repository.restApi.date_count_info()
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy { c ->
                visitRedPoint.visibility = if (isSelf && c.hasNewVisitor) View.VISIBLE else View.GONE
                // A missing look_num shows as 0.
                visitCountText.text = c.look_num?.toString() ?: "0"
            }
    }

    /**
     * Null until user_detail answers; every handler that needs it returns early while null, and
     * toggleBlack and toggleFollow replace it with modified copies.
     */
    private var user: User? = null

    /**
     * Passes both ids, either of which may be null. Self results go through Globals.user so other
     * screens observing it also get the fresh data.
     */
    private fun loadUser() {
        Repository.restApi.user_detail(uid, imId)
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy { u ->
                user = u
                if (isSelf) {
                    Globals.user.value = u
                } else {
                    showUser(u)
                }
                // Only the imId-only case needs this, since only then does getCount move from 0 to
                // 3 once user is set.
                if (uid == null) {
                    profilePager.adapter?.notifyDataSetChanged()
                }
            }
    }

    /**
     * Called from the Globals.user observer for self and from loadUser for others; the avatar
     * shows a placeholder while loading or when the URL is missing.
     */
    private fun showUser(user: User) {
        Glide.with(avatarImage)
            .load(user.header_url)
            .placeholder(R.drawable.ic_default_avatar)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(avatarImage)
        usernameText.text = user.nickname
        // A missing follow_num shows as 0.
        followersCountText.text = user.follow_num?.toString() ?: "0"
        // The following counter and its label are shown only on one's own profile.
        followingCountText.visibility = if (isSelf) View.VISIBLE else View.GONE
        followingText.visibility = if (isSelf) View.VISIBLE else View.GONE
        followingPoint.visibility = if (isSelf) View.VISIBLE else View.GONE

        // Selected means followed (is_follow == 1); null or any other value leaves the follow
        // drawable unselected.
        profileFab.isSelected = user.is_follow?.let { it == 1 } == true
    }

    private fun toggleBlack(isBlack: Boolean) {
        // Only updates the cached copy; nothing is redrawn, and the change shows when the more
        // menu is next opened.
        user = user?.copy(is_black = if (isBlack) 1 else 0)
    }

    private fun toggleFollow(isFollow: Boolean) {
        // Ignored while no user is loaded. Otherwise both the cache and the button change, so the
        // next tap sends the opposite follow request.
        user?.let {
            user = it.copy(is_follow = if (isFollow) 1 else 0)
            profileFab.isSelected = isFollow
        }
    }

}
