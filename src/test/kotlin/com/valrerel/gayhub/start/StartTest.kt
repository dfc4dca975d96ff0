/*
 * Robolectric tests for MainActivity's start screen: the agreement dialog, the community, moments
 * and message tabs, the user filter and start links. Each test resets app state and seeds users or
 * moments into the backend store under its lock. It then launches MainActivity and polls the rows
 * shown in a RecyclerView. Tabs are switched by setting the BottomNavigationView's selectedItemId
 * and then idling the main looper. The message test chains IM logins: it sends as other accounts
 * first, then logs back in as the signed-in user before the tab opens.
 */
package com.valrerel.gayhub.start

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.model.Conversation
import cn.jpush.im.api.BasicCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.MainActivity
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.ui.common.AgreementDialog
import com.valrerel.gayhub.ui.community.CommunityFragment
import com.valrerel.gayhub.ui.community.UserFilterFragment
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.StoredMoment
import stubs.backend.StoredUser
import stubs.backend.moments
import stubs.backend.visibleRows
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The start screen and its three tabs, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * A getter, so TestBackend.backend.store is read again on each use.
     */
    private val store get() = TestBackend.backend.store

    /**
     * Creates the user and applies setup inside the store lock, so a handler running at the same
     * time never sees a partly filled user; each user gets a fresh phone from
     * TestBackend.nextPhone.
     */
    private fun newUser(setup: StoredUser.() -> Unit): StoredUser =
        synchronized(store) { store.newUser(TestBackend.nextPhone()).apply(setup) }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.list(id: Int): RecyclerView = findViewById<RecyclerView>(id)!!

    /** The row of the list showing that user name (as its usernameText). */
    private fun row(list: RecyclerView, name: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.usernameText)?.text == name && it.findViewById<View>(R.id.followButton) != null }

    /**
     * The idle lets the tab switch the selection triggers run before the caller reads the title or
     * the list.
     */
    private fun selectTab(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.mainNavigation)!!.selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsOnCommunityWithServerUsersAndAgreementOnFirstStart() {
        // agreed = false makes this a first start, so the agreement dialog must appear.
        resetAppState(agreed = false)
        newUser { nickname = "首页甲"; hobby_tags = "阳光" }
        val activity = launch()
        val list = activity.list(R.id.userList)
        waitUntil { visibleRows(list).any { it.contains("首页甲") } }

        assertEquals("社区", activity.findViewById<TextView>(R.id.titleText)!!.text)
        assertEquals(R.id.navi_community, activity.findViewById<BottomNavigationView>(R.id.mainNavigation)!!.selectedItemId)
        // single() fails the test if there is no AgreementDialog or more than one.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<AgreementDialog>().single()
        assertTrue(dialog.dialog!!.isShowing)

        // Agreeing closes it for good: a new start shows no dialog.
        dialog.dialog!!.findViewById<View>(R.id.agreeButton)!!.performClick()
        // Idling applies the agreement before the second launch, which checks that it was kept.
        shadowOf(Looper.getMainLooper()).idle()
        val again = launch()
        assertTrue(again.supportFragmentManager.fragments.none { it is AgreementDialog })
    }

    @Test
    fun momentsTabListsTheFeedAndALikeShowsOnTheRow() {
        resetAppState()
        // Sets membership directly on the stored user, since the backend never grants it itself.
        signIn { completeProfile(); is_vip = 1 }
        val author = newUser { nickname = "动态作者" }
        synchronized(store) {
            // Timestamps are in seconds, so System.currentTimeMillis() is divided by 1000; the id
            // comes from the store's counter, as user ids do.
            store.moments.add(StoredMoment(store.nextId().toLong(), author.uid, "今天天气不错", emptyList(), System.currentTimeMillis() / 1000))
        }
        val activity = launch()
        selectTab(activity, R.id.navi_moment)
        assertEquals("动态广场", activity.findViewById<TextView>(R.id.titleText)!!.text)
        val list = activity.list(R.id.recyclerView)
        waitUntil { visibleRows(list).any { it.contains("今天天气不错") } }

        val moment = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.contentText)?.text == "今天天气不错" }
        moment.findViewById<View>(R.id.likeButton)!!.performClick()
        // The row is looked up again on every check, because after the like the list may show that
        // moment in a different child view; the wait ends when the count reads "1" and the button
        // is selected.
        waitUntil {
            val like = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.contentText)?.text == "今天天气不错" }
                ?.findViewById<TextView>(R.id.likeButton)
            like?.text == "1" && like.isSelected
        }
    }

    @Test
    fun followFromCommunityShowsOnTheCard() {
        resetAppState()
        signIn { completeProfile(); is_vip = 1 }
        newUser { nickname = "被关注者" }
        val activity = launch()
        val list = activity.list(R.id.userList)
        waitUntil { row(list, "被关注者") != null }

        row(list, "被关注者")!!.findViewById<View>(R.id.followButton)!!.performClick()
        // The follow button of the same card must change its text and become selected.
        waitUntil { row(list, "被关注者")?.findViewById<TextView>(R.id.followButton)?.text == "已关注" }
        assertTrue(row(list, "被关注者")!!.findViewById<View>(R.id.followButton)!!.isSelected)
    }

    @Test
    fun filterNarrowsTheList() {
        resetAppState()
        signIn { completeProfile(); is_vip = 1 }
        // home_list keeps a user only when its job equals the asked job ("0" also matches a stored
        // "O"), so asking for "0.5" keeps this user and drops the one with "1".
        newUser { nickname = "筛选零点五"; job = "0.5" }
        newUser { nickname = "筛选一"; job = "1" }
        val activity = launch()
        val list = activity.list(R.id.userList)
        waitUntil { row(list, "筛选一") != null && row(list, "筛选零点五") != null }

        activity.findViewById<View>(R.id.filterButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val filter = activity.supportFragmentManager.fragments.filterIsInstance<UserFilterFragment>().single()
        assertTrue(filter.isShow())
        // The filter's job is set in code and then applied with its OK button; the list must
        // shrink to the one match, and the filter must close.
        filter.job = "0.5"
        filter.requireView().findViewById<View>(R.id.okButton)!!.performClick()
        waitUntil { row(list, "筛选零点五") != null && row(list, "筛选一") == null }
        assertFalse(filter.isShow())
    }

    @Test
    fun messageTabSendsAGuestToLogin() {
        resetAppState()
        val activity = launch()
        selectTab(activity, R.id.navi_message)
        // Read from the application's shadow, so the login intent is expected to be started
        // through the application; the selected tab stays on community.
        assertEquals(Routes.login, shadowOf(GayHubApp.instance).nextStartedActivity?.data?.toString())
        assertEquals(R.id.navi_community, activity.findViewById<BottomNavigationView>(R.id.mainNavigation)!!.selectedItemId)
    }

    @Test
    fun aStartLinkThatPicksNoTabOpensCommunity() {
        resetAppState()
        // The agreement picks no tab; the message tab is refused to a guest.
        for (tab in listOf("agreement", "message")) {
            val activity = Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(Routes.home(tab))).setClass(GayHubApp.instance, MainActivity::class.java)).setup().get()
            assertTrue(tab, activity.supportFragmentManager.fragments.any { it is CommunityFragment })
        }
    }

    @Test
    fun messageTabShowsConversationsEvenWithAnUnknownPeer() {
        resetAppState()
        val peer = newUser { nickname = "聊天对象" }
        val me = signIn { completeProfile(); is_vip = 1 }
        val myImId = me.imInfo!!.im_id!!
        // Waits until the IM client reports this user's IM id, which shows that the IM login begun
        // during sign-in has finished.
        waitUntil { JMessageClient.getMyInfo()?.userName == myImId }

        // Two other devices write to me: a user of the server, and an IM account it does not know.
        sendAs(peer.im_id!!, peer.uid, myImId, "你好")
        // Store uids are numbers from nextId and im_id defaults to "im_" plus the uid, so no
        // stored user has the IM id "im_ghost"; this sender is unknown to the server.
        sendAs("im_ghost", "ghost", myImId, "在吗")
        // In these IM logins the password passed is the user's uid; logging back in as the
        // signed-in user is needed before the conversations are read.
        imLogin(myImId, me.baseInfo.uid)

        val activity = launch()
        selectTab(activity, R.id.navi_message)
        assertEquals("消息中心", activity.findViewById<TextView>(R.id.titleText)!!.text)
        waitUntil {
            val list = activity.findViewById<RecyclerView>(R.id.conversationRecyclerView)
            list != null && visibleRows(list).let { r -> r.any { it.contains("聊天对象") && it.contains("你好") } && r.any { it.contains("在吗") } }
        }
        assertEquals(0, GayHubApp.instance.messagefragmentpos)
    }

    private fun imLogin(imId: String, password: String) {
        // Logs out first so the login that follows switches account; check() throws if the
        // callback does not arrive within five seconds, and the response code is not looked at.
        JMessageClient.logout()
        val done = CountDownLatch(1)
        JMessageClient.login(imId, password, object : BasicCallback() {
            override fun gotResult(responseCode: Int, responseMessage: String?) = done.countDown()
        })
        check(done.await(5, TimeUnit.SECONDS))
    }

    private fun sendAs(imId: String, password: String, to: String, text: String) {
        imLogin(imId, password)
        // Opens a single conversation with the recipient's IM id while logged in as the sender,
        // then waits up to five seconds for the send callback.
        val message = Conversation.createSingleConversation(to, null)!!.createSendMessage(TextContent(text))
        val sent = CountDownLatch(1)
        message.setOnSendCompleteCallback(object : BasicCallback() {
            override fun gotResult(responseCode: Int, responseMessage: String?) = sent.countDown()
        })
        JMessageClient.sendMessage(message)
        check(sent.await(5, TimeUnit.SECONDS))
    }
}
