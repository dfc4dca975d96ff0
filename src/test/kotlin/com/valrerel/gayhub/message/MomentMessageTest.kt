/*
 * Robolectric tests of MomentMessageActivity, which lists likes and comments on the signed-in
 * user's moments. Other users act on the backend through callAs, as if from their own phones, and
 * then the screen is opened. Its rows are the laid-out RecyclerView children that contain a
 * username view, read through describe. A row's unread state is the end compound drawable on its
 * username text, and every opened screen is kept for finish in tearDown.
 */
package com.valrerel.gayhub.message

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.layOut
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.message.MomentMessageActivity
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import cn.jpush.im.android.api.JMessageClient
import com.valrerel.gayhub.data.entity.Authorization
import stubs.backend.moments

/** The likes, comments and replies on a user's moments (reply_me) in MomentMessageActivity. */
@RunWith(RobolectricTestRunner::class)
class MomentMessageTest {
    private val backend = TestBackend.backend

    @Before
    fun setUp() {
        resetAppState()
        // Set before any screen opens, so every screen in these tests starts with the flag already
        // on.
        Globals.memberDisabled.value = true
    }

    private val opened = mutableListOf<ActivityController<MomentMessageActivity>>()

    @After
    fun tearDown() = finish(opened)

    private fun openScreen() =
        Robolectric.buildActivity(MomentMessageActivity::class.java).also { opened += it }.setup().get()

    private fun MomentMessageActivity.rows(): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        // layOut runs before the children are read, and children without a username view are
        // filtered out, so only message rows are counted.
        val list = findViewById<RecyclerView>(R.id.recyclerView)!!.layOut()
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.usernameText) != null }
    }

    /**
     * Index 2 of compoundDrawables is the end (right) drawable, and the tests treat its presence
     * as the unread dot.
     */
    private fun View.unreadDot() = findViewById<AppCompatTextView>(R.id.usernameText)!!.compoundDrawables[2]

    /** Alice's moment, published from her phone; answers its id. */
    private fun publish(alice: Authorization): Long {
        callAs(alice, "add_dmc", "content" to "my day", "imgs" to "")
        // The new moment is the last one in the store's list, read under the store's lock.
        return synchronized(backend.store) { backend.store.moments.last().did }
    }

    @Test
    fun aLikeAndACommentShowAndATapMarksOneReadAndOpensTheMoment() {
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { completeProfile() }
        val did = publish(alice)
        callAs(bob, "follow_dmc", "did" to did.toString())
        callAs(bob, "comment", "did" to did.toString(), "content" to "nice")

        val screen = openScreen()
        // Bob's like and comment give two rows, told apart by the comment text and by the like's
        // notice text.
        waitUntil { screen.rows().size == 2 }
        val comment = screen.rows().single { describe(it).contains("nice") }
        val like = screen.rows().single { describe(it).contains("赞了你的动态") }
        assertEquals("Bob", describe(comment).first())
        assertEquals("Bob", describe(like).first())
        assertNotNull(comment.unreadDot())

        comment.performClick()
        // Tapping the comment clears only its own dot. The like stays unread, and the tap starts
        // the moment's route.
        waitUntil { screen.rows().single { describe(it).contains("nice") }.unreadDot() == null }
        assertNotNull(screen.rows().single { describe(it).contains("赞了你的动态") }.unreadDot())
        assertEquals(Routes.moment(did.toString()), shadowOf(screen).nextStartedActivity.data.toString())
        // Read on the server too: a new screen shows it read.
        val again = openScreen()
        waitUntil { again.rows().size == 2 }
        assertNull(again.rows().single { describe(it).contains("nice") }.unreadDot())
    }

    @Test
    fun aListViewCreatedAgainLoadsAgain() {
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { completeProfile() }
        callAs(bob, "follow_dmc", "did" to publish(alice).toString())
        val screen = openScreen()
        waitUntil { screen.rows().size == 1 }
        // Detached and attached again, as from the back stack: the fragment stays, its view is new.
        val page = screen.supportFragmentManager.findFragmentById(R.id.momentMessageFragment)!!
        screen.supportFragmentManager.beginTransaction().detach(page).commitNow()
        screen.supportFragmentManager.beginTransaction().attach(page).commitNow()
        waitUntil { screen.rows().size == 1 }
    }

    @Test
    fun aCommentPushFromAnotherUserRefreshesTheList() {
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { completeProfile() }
        imSignIn(alice)
        val did = publish(alice)
        val screen = openScreen()
        // The adapter must be set before the empty list is checked, so the 0 is not read from a
        // list that has not loaded yet.
        waitUntil { screen.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter != null }
        assertEquals(0, screen.rows().size)

        // Bob comments from his phone, and his app sends the push.
        callAs(bob, "comment", "did" to did.toString(), "content" to "nice")
        // The push names Alice's uid, a link to the commented moment and the type as sent. The
        // test expects it to reach her IM-signed-in device and refresh the list.
        callAs(bob, "push_message", "uids" to alice.baseInfo.uid, "msg" to "有人评论了你的动态哦",
            "url" to "gayhub://moment?id=$did", "type" to "3")
        waitUntil { screen.rows().size == 1 }
    }

    @Test
    fun readingAnotherUsersMessageFails() {
        val alice = signIn()
        val carol = signIn()
        val did = publish(alice)
        callAs(carol, "comment", "did" to did.toString(), "content" to "hi")
        val id = synchronized(backend.store) { backend.store.moments.last().comments.single().id.toString() }
        // Signed in as Carol, who is not the addressee.
        val answer = com.valrerel.gayhub.data.Repository.restApi.readMomentMessage(id).blockingGet()
        assertEquals(false, answer.isSuccessful)
    }
}
