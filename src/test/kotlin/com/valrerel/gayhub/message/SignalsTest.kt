/*
 * Robolectric tests of how news reaches the signed-in user, run against the test backend and the
 * IM client. They cover IM sign-in and sign-out driven by Globals.auth, the message badge on the
 * main navigation, a conversation list that updates while shown, and follower and visitor lists
 * refreshed by pushes. Each test signs users in and starts an event, either a message sent as from
 * another device or backend calls made as another user. It then polls with waitUntil until the
 * screens show the result, because delivery is asynchronous.
 */
package com.valrerel.gayhub.message

import androidx.recyclerview.widget.RecyclerView
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.TextContent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valrerel.gayhub.MainActivity
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.event.ImLoginEvent
import com.valrerel.gayhub.event.ImLoginFailureEvent
import com.valrerel.gayhub.profile.launch
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.rowTexts
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.ui.message.ChatActivity
import com.valrerel.gayhub.ui.profile.UserListActivity
import com.valrerel.gayhub.waitUntil
import stubs.backend.visibleRows
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The signals that tell the app of news: the message badge and the follower and visitor pushes. */
@RunWith(RobolectricTestRunner::class)
class SignalsTest {

    /**
     * memberDisabled is set only after resetAppState, so every test starts with it true whatever
     * the reset leaves behind.
     */
    @Before
    fun setUp() {
        resetAppState()
        Globals.memberDisabled.value = true
    }

    /**
     * Runs after every test, whether it passed or failed, and delegates to finish.
     */
    @After
    fun tearDown() = finish()

    /**
     * getBadge returns null when no badge was ever created for the item, so this throws instead of
     * answering false; the assertFalse at the start of the badge test therefore also needs the
     * badge to exist, hidden.
     */
    private fun MainActivity.badgeShown() =
        findViewById<BottomNavigationView>(R.id.mainNavigation)!!.getBadge(R.id.navi_message)!!.isVisible

    /** The user names the list shows. */
    private fun UserListActivity.names() = findViewById<RecyclerView>(R.id.recyclerView)!!.rowTexts(R.id.usernameText)

    /**
     * Starts UserListActivity through its route for the given list type and returns the created
     * activity.
     */
    private fun openList(type: UserListActivity.Type) = launch(UserListActivity::class.java, Routes.userList(type)).get()

    /**
     * The IM session follows Globals.auth: a valid user logs in, a user the IM service refuses
     * yields a failure event, and null logs out.
     */
    @Test
    fun aChangeOfUserSignsInToTheImServiceOrReportsTheFailureAndSignOutLeavesIt() {
        // The IM service posts from its own thread: keep a list that may be read while it grows.
        val events = java.util.concurrent.CopyOnWriteArrayList<Any>()
        // Subscribes to every event type on RxBus; the subscription is disposed at the end so
        // later tests do not add to this list.
        val received = RxBus.event<Any>().subscribe { events.add(it) }
        val alice = signIn()
        // Both conditions must hold: the IM client reports Alice's IM user name, and an
        // ImLoginEvent was posted.
        waitUntil { JMessageClient.getMyInfo()?.userName == alice.imInfo!!.im_id && events.any { it is ImLoginEvent } }
        // Alice's IM id with another password: the IM service refuses it.
        Globals.auth.value = alice.copy(baseInfo = alice.baseInfo.copy(uid = "other"))
        // The earlier ImLoginEvent stays in the list, so only a new ImLoginFailureEvent ends this
        // wait.
        waitUntil { events.any { it is ImLoginFailureEvent } }
        Globals.auth.value = null
        // No wait comes before this check, so the test expects sign-out to leave the IM service at
        // once.
        assertNull(JMessageClient.getMyInfo())
        received.dispose()
    }

    /**
     * The badge appears when a message arrives while the main screen is shown, and hides after the
     * chat is read and the screen resumes.
     */
    @Test
    fun theMessageBadgeShowsAnUnreadMessageAndClearsOnceItIsRead() {
        // The first signIn only creates Bob; the second makes Alice the signed-in user whose
        // screens are tested.
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { completeProfile() }
        // Alice joins the IM service before the main screen is built, so the later message reaches
        // a logged-in client.
        imSignIn(alice)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Before any message arrives the badge exists but is hidden.
        assertFalse(main.get().badgeShown())

        val bobIm = bob.imInfo!!.im_id!!
        // Sends a text from Bob's IM id to Alice's as if from Bob's own device; no action of Alice
        // shows the badge.
        JMessageClient.sendFromOtherDevice(bobIm, bob.baseInfo.uid, alice.imInfo!!.im_id!!, TextContent("hi"))
        waitUntil { main.get().badgeShown() }

        // Alice reads it in the chat and comes back.
        main.pause().stop()
        val chat = launch(ChatActivity::class.java, Routes.chat(bobIm, null))
        // Opening the chat with Bob is expected to mark his message read, so the IM client's
        // unread count falls to 0.
        waitUntil { JMessageClient.getAllUnReadMsgCount() == 0 }
        chat.pause().stop().destroy()
        // restart, start and resume bring the main screen back; the badge must then refresh to
        // hidden.
        main.restart().start().resume()
        waitUntil { !main.get().badgeShown() }
        main.pause().stop().destroy()
    }

    /**
     * A message that arrives while the conversation list is on screen shows up as a row with the
     * sender and the text.
     */
    @Test
    fun theConversationListShowsAMessageThatArrivesWhileItIsShown() {
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { completeProfile(); is_vip = 1 }
        imSignIn(alice)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Selects the message tab in code, as a tap would.
        main.get().findViewById<BottomNavigationView>(R.id.mainNavigation)!!.selectedItemId = R.id.navi_message
        // The wait for an adapter makes sure the message arrives while the list is shown, not
        // before it is built.
        waitUntil { main.get().findViewById<RecyclerView>(R.id.conversationRecyclerView)?.adapter != null }

        JMessageClient.sendFromOtherDevice(bob.imInfo!!.im_id!!, bob.baseInfo.uid, alice.imInfo!!.im_id!!, TextContent("hi"))
        // A visible row must contain both Bob's nickname and the message text.
        waitUntil { visibleRows(main.get().findViewById(R.id.conversationRecyclerView)!!).any { it.contains("Bob") && it.contains("hi") } }
        main.pause().stop().destroy()
    }

    /** Bob's own phone: what his app does, then the push it sends to Alice. */
    private fun fromBobsPhone(bob: Authorization, alice: Authorization, endpoint: String, vararg params: Pair<String, String>, push: String) {
        // The action goes to the backend first and the push second, so when the push makes Alice's
        // app refresh, the server already holds the follow or visit. The push targets Alice's uid,
        // carries the given text and a home route with her uid, and sends type "3" as given.
        callAs(bob, endpoint, *params)
        callAs(bob, "push_message", "uids" to alice.baseInfo.uid, "msg" to push,
            "url" to "gayhub://home?uid=${alice.baseInfo.uid}", "type" to "3")
    }

    /**
     * Each list must refresh by itself when its push arrives, with no reload by the user.
     */
    @Test
    fun followAndVisitPushesRefreshTheFollowerAndVisitorLists() {
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { completeProfile() }
        imSignIn(alice)
        val followers = openList(UserListActivity.Type.FOLLOWERS)
        val visitors = openList(UserListActivity.Type.VISIT)
        // Waits until both lists have adapters, so the pushes arrive after both screens are set
        // up.
        waitUntil { followers.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter != null && visitors.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter != null }

        // Bob follows Alice, then pushes the follow text; the followers list must then list only
        // Bob.
        fromBobsPhone(bob, alice, "follow", "uid" to alice.baseInfo.uid, "isFollow" to "true", push = "刚刚有人关注了你")
        waitUntil { followers.names() == listOf("Bob") }
        // Bob fetches Alice's user_detail, which the visitor list is expected to show as a visit
        // by him.
        fromBobsPhone(bob, alice, "user_detail", "uid" to alice.baseInfo.uid, push = "有人访问了你的主页")
        waitUntil { visitors.names() == listOf("Bob") }
    }
}
