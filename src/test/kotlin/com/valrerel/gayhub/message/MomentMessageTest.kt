package com.valrerel.gayhub.message

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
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
import stubs.backend.momentNotices
import stubs.backend.recordMomentMessage

/** The likes, comments and replies on a user's moments (reply_me) in MomentMessageActivity. */
@RunWith(RobolectricTestRunner::class)
class MomentMessageTest {
    private val backend = TestBackend.backend

    @Before
    fun setUp() {
        resetAppState()
        Globals.memberDisabled.value = true
    }

    private val opened = mutableListOf<ActivityController<MomentMessageActivity>>()

    @After
    fun tearDown() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        JMessageClient.logout()
    }

    private fun openScreen() =
        Robolectric.buildActivity(MomentMessageActivity::class.java).also { opened += it }.setup().get()

    private fun MomentMessageActivity.rows(): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = findViewById<RecyclerView>(R.id.recyclerView)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.usernameText) != null }
    }

    private fun View.unreadDot() = findViewById<AppCompatTextView>(R.id.usernameText)!!.compoundDrawables[2]

    @Test
    fun aLikeAndACommentShowAndATapMarksOneReadAndOpensTheMoment() {
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { completeProfile() }
        synchronized(backend.store) {
            recordMomentMessage(backend, 1, bob.baseInfo.uid, alice.baseInfo.uid, 7, "my day", null)
            recordMomentMessage(backend, 2, bob.baseInfo.uid, alice.baseInfo.uid, 7, "my day", null, "nice")
        }
        val screen = openScreen()
        waitUntil { screen.rows().size == 2 }
        val (comment, like) = screen.rows()
        assertEquals(listOf("Bob", "nice"), describe(comment).take(2))
        assertEquals(listOf("Bob", "赞了你的动态"), describe(like).take(2))
        assertNotNull(comment.unreadDot())

        comment.performClick()
        waitUntil { synchronized(backend.store) { momentNotices(backend).single { it.type == 2 }.read } }
        assertNull(screen.rows()[0].unreadDot())
        assertNotNull(screen.rows()[1].unreadDot())
        assertEquals(Routes.moment("7"), shadowOf(screen).nextStartedActivity.data.toString())
    }

    @Test
    fun aCommentPushFromAnotherUserRefreshesTheList() {
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { completeProfile() }
        imSignIn(alice)
        val screen = openScreen()
        waitUntil { screen.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter != null }
        assertEquals(0, screen.rows().size)

        // Bob comments from his phone: the server records it and Bob's app sends the push.
        synchronized(backend.store) {
            recordMomentMessage(backend, 2, bob.baseInfo.uid, alice.baseInfo.uid, 7, "my day", null, "nice")
        }
        callAs(bob, "push_message", "uids" to alice.baseInfo.uid, "msg" to "有人评论了你的动态哦",
            "url" to "gayhub://moment?id=7", "type" to "3")
        waitUntil { screen.rows().size == 1 }
    }

    @Test
    fun readingAnotherUsersMessageFails() {
        val bob = signIn()
        val alice = signIn()
        val notice = synchronized(backend.store) {
            recordMomentMessage(backend, 1, alice.baseInfo.uid, bob.baseInfo.uid, 7, "x", null)!!
        }
        val answer = com.valrerel.gayhub.data.Repository.restApi.readMomentMessage(notice.id).blockingGet()
        assertEquals(false, answer.isSuccessful)
        assertEquals(false, notice.read)
    }
}
