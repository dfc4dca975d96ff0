/*
 * Tests of ProfileActivity, both for one's own profile and for another user's. They cover counts,
 * red dots, tabs and links to the user lists; follow, unfollow and the chat button; blocking
 * behind a confirmation and unblocking without one; reporting a user opened by IM id; and closing
 * when no one is signed in. The store from profileBackend is seeded directly under its lock.
 * push_message calls are recorded in pushes, so a test can see which uids a visit push went to.
 * Screens open through launch with routes, and checks poll with waitUntil.
 */
package com.valrerel.gayhub.profile

import com.valrerel.gayhub.newUser
import com.valrerel.gayhub.rowTexts
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.profile.ProfileActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Follow
import stubs.backend.Visit
import stubs.backend.blocks
import stubs.backend.follows
import stubs.backend.isFollowing
import java.util.Collections

/** ProfileActivity: one's own profile and another user's (follow, block, report). */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val backend = profileBackend()
    private val store = backend.store
    /**
     * Written by the push_message handler and read by the tests, so it is a synchronized list.
     */
    private val pushes = Collections.synchronizedList(mutableListOf<String?>())

    @Before
    fun setUp() {
        resetAppState()
        // Membership off, so that the chat route opens without it (RouteInterceptor).
        Globals.memberDisabled.value = true
        // The handler records the "uids" parameter of every push_message call.
        backend.handle("push_message") { pushes.add(it.param("uids")); null }
    }

    /**
     * Text of a TextView on the profile, by its view id.
     */
    private fun text(activity: ProfileActivity, id: Int) = activity.view<TextView>(id).text.toString()

    @Test
    fun ownProfileShowsCountsRedDotsAndPages() {
        // header_url is cleared along with the other profile fields.
        val me = signIn { completeProfile(); nickname = "我自己"; header_url = null }.baseInfo.uid
        val fan = newUser("阿明")
        val idol = newUser("小白")
        synchronized(store) {
            store.follows += Follow(store.nextId(), fan.uid, me, 0)
            store.follows += Follow(store.nextId(), me, idol.uid, 0)
            store.visits += Visit(store.nextId(), idol.uid, me, 0)
            store.visits += Visit(store.nextId(), idol.uid, me, 0)
        }
        val activity = launch(ProfileActivity::class.java, Routes.myProfile).get()

        waitUntil {
            text(activity, R.id.usernameText) == "我自己" && text(activity, R.id.followersCountText) == "1" &&
                text(activity, R.id.followingCountText) == "1" && text(activity, R.id.visitCountText) == "1"
        }
        // Red dots show on both the followers and the visitors counts.
        waitUntil { activity.view<View>(R.id.followerRedPoint).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.view<View>(R.id.visitRedPoint).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.settingsButton).visibility)
        // On one's own profile the settings button shows and the chat button is gone.
        assertEquals(View.GONE, activity.view<View>(R.id.chatFab).visibility)
        // The member button shows once system_config says membership is on.
        waitUntil { activity.view<View>(R.id.profileFab).visibility == View.VISIBLE }
        val tabs = activity.view<TabLayout>(R.id.profileTab)
        // Three tabs in this order, and the pager has one page for each.
        assertEquals(listOf("动态", "照片", "资料"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(3, activity.view<ViewPager>(R.id.profilePager).adapter!!.count)

        // nextStartedActivity removes the intent it returns, so each turn of the loop sees the
        // intent of its own click.
        for ((id, type) in listOf(R.id.visitCountText to UserListActivity.Type.VISIT,
                R.id.followersCountText to UserListActivity.Type.FOLLOWERS,
                R.id.followingCountText to UserListActivity.Type.FOLLOWING)) {
            activity.view<View>(id).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(UserListActivity::class.java.name, started.component!!.className)
            // Each count opens UserListActivity with the matching type in the "type" extra.
            assertEquals(type, started.getSerializableExtra("type"))
        }
    }

    @Test
    fun followFromProfileShowsInFollowingList() {
        val me = signIn { completeProfile() }.baseInfo.uid
        val other = newUser("阿明")
        val fan = newUser("小白")
        // The other user has one follower, so the count reads "1".
        synchronized(store) { store.follows += Follow(store.nextId(), fan.uid, other.uid, 0) }
        val activity = launch(ProfileActivity::class.java, Routes.profile(other.uid)).get()
        waitUntil { text(activity, R.id.usernameText) == "阿明" }
        // The counts are this user's; the following count is not shown for others.
        assertEquals("1", text(activity, R.id.followersCountText))
        assertEquals(View.GONE, activity.view<View>(R.id.followingCountText).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.chatFab).visibility)
        // Opening another user's profile by uid sends a visit push to that uid.
        waitUntil { pushes.contains(other.uid) }

        val fab = activity.view<FloatingActionButton>(R.id.profileFab)
        // The button is not selected before the follow; after it, the toast reads "已关注", the
        // button is selected and the store holds the follow.
        assertFalse(fab.isSelected)
        fab.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已关注" && fab.isSelected }
        assertTrue(synchronized(store) { store.isFollowing(me, other.uid) })
        // The following list shows the user now.
        val following = Robolectric.buildActivity(UserListActivity::class.java,
            Intent(activity, UserListActivity::class.java).putExtra("type", UserListActivity.Type.FOLLOWING)).setup().get()
        // A following list opened after the follow lists the followed user.
        waitUntil { following.view<RecyclerView>(R.id.recyclerView).rowTexts(R.id.usernameText) == listOf("阿明") }

        activity.view<View>(R.id.chatFab).performClick()
        // The chat button starts the chat route with the user's IM id and jpush_appkey.
        assertEquals(Routes.chat(other.im_id!!, other.jpush_appkey), shadowOf(activity).nextStartedActivity.data.toString())

        // A second tap unfollows: toast "已取消关注", button not selected, follow gone from the store.
        fab.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已取消关注" && !fab.isSelected }
        assertFalse(synchronized(store) { store.isFollowing(me, other.uid) })
    }

    @Test
    fun blockAsksFirstUnblockDoesNot() {
        val me = signIn { completeProfile() }.baseInfo.uid
        val other = newUser("阿明")
        val activity = launch(ProfileActivity::class.java, Routes.profile(other.uid)).get()
        waitUntil { text(activity, R.id.usernameText) == "阿明" }

        activity.view<View>(R.id.moreButton).performClick()
        // "拉黑" only opens a confirmation; nothing is stored until its positive button is pressed.
        clickInLatestDialog("拉黑")
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(confirm.isShowing)
        assertFalse(synchronized(store) { (me to other.uid) in store.blocks })
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已拉黑" }
        assertTrue(synchronized(store) { (me to other.uid) in store.blocks })

        activity.view<View>(R.id.moreButton).performClick()
        // "取消拉黑" takes effect with no confirmation.
        clickInLatestDialog("取消拉黑")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已取消拉黑" }
        assertFalse(synchronized(store) { (me to other.uid) in store.blocks })
    }

    @Test
    fun reportOpenedByImIdSendsTheUsersUid() {
        signIn { completeProfile() }
        val other = newUser("阿明")
        // Opens by IM id alone, with no uid.
        val activity = launch(ProfileActivity::class.java, Routes.profile(null, other.im_id)).get()
        waitUntil { text(activity, R.id.usernameText) == "阿明" }
        // Opened by IM id: no visit push (its uid was not known when the screen opened).
        assertFalse(pushes.contains(other.uid))

        activity.view<View>(R.id.moreButton).performClick()
        // "举报" leads to a reason list, "色情" is chosen there, and a last dialog confirms.
        clickInLatestDialog("举报")
        clickInLatestDialog("色情")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "举报成功" }
        // The member group keeps the reports (bag "reports"); read the last one's fields by name.
        val report = synchronized(store) { store.bag("reports") { mutableListOf<Any>() }.last() }
        // Reads a named field of the stored report through reflection.
        val field = { name: String -> report.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(report) }
        // The report carries the user's uid, not the IM id the screen was opened by, with type
        // "user" and the chosen reason as remark.
        assertEquals(listOf(other.uid, "user", "色情"), listOf(field("rpt_uid"), field("type"), field("remark")))
    }

    @Test
    fun profileOpenedWhileSignedOutCloses() {
        // Android starts no further lifecycle step once onCreate finished the activity.
        val activity = Robolectric.buildActivity(ProfileActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(Routes.myProfile))).create().get()
        // No user is signed in after the reset, so the activity finishes during onCreate.
        assertTrue(activity.isFinishing)
    }
}
