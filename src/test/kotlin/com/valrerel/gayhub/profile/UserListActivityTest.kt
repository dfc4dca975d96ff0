/*
 * Checks the activity that lists followers, followed users and visitors, opened either with an
 * extra or with a route URL. Each test signs in, puts Follow or Visit records straight into the
 * stub store, and opens one list type. It then checks the title and polls the row texts. Finally
 * it taps rows and buttons and checks toasts, started activities and store state. setUp turns
 * membership off so that a row tap starts the profile route without it. The visitors test turns
 * membership back on at its end to check the overlay.
 */
package com.valrerel.gayhub.profile

import com.valrerel.gayhub.newUser
import com.valrerel.gayhub.rowTexts
import com.valrerel.gayhub.row
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.profile.UserListActivity
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.ApiError
import stubs.backend.Follow
import stubs.backend.Visit
import stubs.backend.follows
import stubs.backend.isFollowing
import stubs.backend.registerProfile

/** UserListActivity with the followers, following and visitors lists. */
@RunWith(RobolectricTestRunner::class)
class UserListActivityTest {
    /**
     * This is the shared backend with the profile handlers registered. The unfollow test calls
     * registerProfile again to undo the failing handler it installs.
     */
    private val backend = profileBackend()
    private val store = backend.store

    @Before
    fun setUp() {
        resetAppState()
        // Membership off, so that rows open profiles (RouteInterceptor) without it.
        Globals.memberDisabled.value = true
    }

    /** Opened as the own profile's counts open it: the type as an extra. */
    private fun open(type: UserListActivity.Type): UserListActivity =
        Robolectric.buildActivity(UserListActivity::class.java,
            Intent(GayHubApp.instance, UserListActivity::class.java).putExtra("type", type)).setup().get()

    /**
     * Each call looks the RecyclerView up again. This matters after the page is detached and
     * attached, because the list view is then created anew.
     */
    private fun UserListActivity.list(): RecyclerView = view(R.id.recyclerView)

    @Test
    fun followersRowMarksItselfReadOpensProfileAndFollowsBack() {
        val me = signIn { completeProfile() }.baseInfo.uid
        val fan = newUser("阿明")
        // The record is kept so that its read flag can be polled after the row is tapped.
        val record = Follow(store.nextId(), fan.uid, me, 0).also { synchronized(store) { store.follows += it } }
        val activity = open(UserListActivity.Type.FOLLOWERS)
        assertEquals("粉丝", activity.view<TextView>(R.id.titleText).text.toString())
        waitUntil { activity.list().rowTexts(R.id.usernameText) == listOf("阿明") }

        // Following back from the followers row should show the follow toast and add a follow from
        // me to the follower in the store.
        activity.list().row(0).findViewById<View>(R.id.followButton)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已关注" }
        assertTrue(synchronized(store) { store.isFollowing(me, fan.uid) })

        // A row tap starts the profile route for that user. The read flag only changes once the
        // server call finishes, hence the poll.
        activity.list().row(0).performClick()
        assertEquals(Routes.profile(fan.uid), shadowOf(activity).nextStartedActivity.data.toString())
        waitUntil { synchronized(store) { record.read } }
    }

    @Test
    fun followingListUnfollowRemovesTheRow() {
        val me = signIn { completeProfile() }.baseInfo.uid
        val idol = newUser("小白")
        synchronized(store) { store.follows += Follow(store.nextId(), me, idol.uid, 0) }
        val activity = open(UserListActivity.Type.FOLLOWING)
        assertEquals("关注", activity.view<TextView>(R.id.titleText).text.toString())
        waitUntil { activity.list().rowTexts(R.id.usernameText) == listOf("小白") }

        // A failed unfollow puts the row back.
        backend.handle("follow") { throw ApiError(0, "操作失败") }
        try {
            activity.list().row(0).findViewById<View>(R.id.followButton)!!.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "操作失败" }
        } finally { registerProfile(backend) }
        // After the error toast, the removed row is expected to come back.
        waitUntil { activity.list().rowTexts(R.id.usernameText) == listOf("小白") }

        // With the working handler, the unfollow removes the row. The row texts are asserted
        // without a wait, once the toast has appeared.
        activity.list().row(0).findViewById<View>(R.id.followButton)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已取消关注" }
        assertEquals(emptyList<String>(), activity.list().rowTexts(R.id.usernameText))
        assertFalse(synchronized(store) { store.isFollowing(me, idol.uid) })
    }

    @Test
    fun visitorsByRouteRowMarksItselfReadAndNonMembersSeeTheOverlay() {
        val me = signIn { completeProfile() }.baseInfo.uid
        val visitor = newUser("小黑")
        val visit = Visit(store.nextId(), visitor.uid, me, 0).also { synchronized(store) { store.visits += it } }
        // Routes.userList puts the type in the URL.
        val activity = launch(UserListActivity::class.java, Routes.userList(UserListActivity.Type.VISIT)).get()
        assertEquals("来访", activity.view<TextView>(R.id.titleText).text.toString())
        waitUntil { activity.list().rowTexts(R.id.usernameText) == listOf("小黑") }
        // With membership off, the overlay image is gone.
        assertEquals(View.GONE, activity.view<View>(R.id.iv_himg1).visibility)
        // A list view created again (the page detached and attached, as from the back stack) loads again.
        val page = activity.supportFragmentManager.findFragmentById(R.id.userListContainer)!!
        // commitNow runs each transaction at once. The detach therefore tears down the page's
        // view, and the attach builds it again before the poll starts.
        activity.supportFragmentManager.beginTransaction().detach(page).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(page).commitNow()
        waitUntil { activity.list().rowTexts(R.id.usernameText) == listOf("小黑") }

        activity.list().row(0).performClick()
        assertEquals(Routes.profile(visitor.uid), shadowOf(activity).nextStartedActivity.data.toString())
        waitUntil { synchronized(store) { visit.read } }

        // With membership back on, a newly launched activity shows the overlay. The earlier
        // activity is not checked again.
        Globals.memberDisabled.value = false
        val again = launch(UserListActivity::class.java, Routes.userList(UserListActivity.Type.VISIT)).get()
        assertEquals(View.VISIBLE, again.view<View>(R.id.iv_himg1).visibility)
    }
}
