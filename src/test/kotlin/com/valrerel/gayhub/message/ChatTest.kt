/*
 * Robolectric tests of one-to-one chat through ChatActivity, with two or three accounts signed in
 * one after another on the same device. Each test signs users in against TestBackend, signs the
 * current one into the IM client with imSignIn, and opens ChatActivity from the chat route. The
 * message list is read by binding each adapter position into a fresh view holder and flattening
 * its visible texts with describe. Opened controllers go into a list that tearDown hands to
 * finish; a test that closes a screen itself removes it from that list.
 */
package com.valrerel.gayhub.message

import android.Manifest
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.imui.chatinput.ChatInputView
import cn.jiguang.imui.messages.MessageList
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.TextContent
import cn.smssdk.SMSSDK
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.profile.launch
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.smsCode
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.message.ChatActivity
import com.valrerel.gayhub.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Chat between two users of this machine through ChatActivity and the IM service. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    @Before
    fun setUp() {
        resetAppState()
        // RECORD_AUDIO is granted before each test, for the voice message that recordVoice sends.
        shadowOf(GayHubApp.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private val opened = mutableListOf<ActivityController<ChatActivity>>()

    @After
    fun tearDown() = finish(opened)

    private fun openChat(url: String): ActivityController<ChatActivity> =
        launch(ChatActivity::class.java, url).also { opened += it }

    private fun ChatActivity.list() = findViewById<MessageList>(R.id.messageList)!!

    /** Each row as it shows, newest first. */
    @Suppress("UNCHECKED_CAST")
    private fun ChatActivity.rows(): List<List<String>> {
        shadowOf(Looper.getMainLooper()).idle()
        val adapter = list().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Rows are built by binding each position into a fresh holder rather than reading the
        // RecyclerView's children, so every item is covered whether it is laid out or not.
        return (0 until adapter.itemCount).map { row(it) }.map { describe(it.itemView) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun ChatActivity.row(position: Int): RecyclerView.ViewHolder {
        val adapter = list().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // createViewHolder followed by bindViewHolder gives a detached holder for the position;
        // the failed-send test clicks views on such a holder.
        return adapter.createViewHolder(list(), adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
    }

    private fun ChatActivity.input() = findViewById<ChatInputView>(R.id.chatInput)!!

    private fun ChatActivity.sendText(text: String) {
        (find(input()) { it is EditText } as EditText).setText(text)
        input().findViewWithTag<View>("send").performClick()
    }

    private fun ChatActivity.recordVoice() {
        input().findViewWithTag<View>("voice").performClick()
        val button = input().recordVoiceButton
        // A down at time 0 and an up 10 ms later make a short press and release, which the test
        // expects to send one voice message.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun textAndVoiceReachThePeerAsUnread() {
        val bob = signIn { nickname = "Bob" }
        imSignIn(bob)
        val alice = signIn { nickname = "Alice" }
        imSignIn(alice)

        val aliceChat = openChat(Routes.chat(bob.imInfo!!.im_id!!, null))
        val chat = aliceChat.get()
        waitUntil { chat.findViewById<TextView>(R.id.titleText)!!.text == "Bob" }
        chat.sendText("hello")
        waitUntil { chat.rows() == listOf(listOf("hello")) }
        chat.recordVoice()
        // The newest row comes first, so index 0 is the voice message, recognised by the marker
        // its text starts with.
        waitUntil { chat.rows().size == 2 && chat.rows()[0].single().startsWith("\uD83D\uDD0A") }
        // Alice's screen is destroyed by hand before the user switch, and taken out of opened so
        // tearDown does not destroy it twice.
        aliceChat.pause().stop().destroy()
        opened -= aliceChat

        // Bob on this machine: the conversation with Alice is unread, and the chat shows both.
        Globals.auth.value = bob
        // Globals.auth is switched to Bob before his IM sign-in, and the unread count of 2 covers
        // the text and the voice.
        imSignIn(bob)
        val conversation = JMessageClient.getConversationList()!!.single()
        assertEquals(alice.imInfo!!.im_id, conversation.targetId)
        assertEquals(2, conversation.unReadMsgCnt)

        val bobChat = openChat(Routes.chat(alice.imInfo!!.im_id!!, conversation.targetAppKey)).get()
        waitUntil { bobChat.findViewById<TextView>(R.id.titleText)!!.text == "Alice" && bobChat.rows().size == 2 }
        assertTrue(bobChat.rows()[0].single().startsWith("\uD83D\uDD0A"))
        assertEquals(listOf("hello"), bobChat.rows()[1])
        // Once the chat shows the messages, the conversation's unread count and the client's total
        // are both 0.
        assertEquals(0, conversation.unReadMsgCnt)
        assertEquals(0, JMessageClient.getAllUnReadMsgCount())
    }

    @Test
    fun messagesArrivingForThePeerArePrependedWithOrWithoutAppKey() {
        val bob = signIn { nickname = "Bob" }
        val alice = signIn { nickname = "Alice" }
        imSignIn(alice)
        val bobIm = bob.imInfo!!.im_id!!
        val withoutKey = openChat(Routes.chat(bobIm, null)).get()
        // Two screens on the same peer, one route with the app key and one without, and each must
        // show the incoming message.
        val withKey = openChat(Routes.chat(bobIm, bob.imInfo!!.jpush_appkey)).get()

        // Bob writes from his own phone while Alice is in the chat.
        JMessageClient.sendFromOtherDevice(bobIm, bob.baseInfo.uid, alice.imInfo!!.im_id!!, TextContent("hi Alice"))
        waitUntil { withoutKey.rows() == listOf(listOf("hi Alice")) && withKey.rows() == listOf(listOf("hi Alice")) }
        // The open chat counts it as read.
        assertEquals(0, JMessageClient.getAllUnReadMsgCount())
    }

    @Test
    fun aFailedSendShowsFailedAndATapOnItsStatusResendsIt() {
        // Carol has an account on the server but has never used the app, so never the IM service.
        val carolPhone = TestBackend.nextPhone()
        SMSSDK.getVerificationCode("86", carolPhone)
        val carol = Repository.restApi.login(carolPhone, smsCode(carolPhone)).map(ApiResponseMapper()).blockingGet()
        val alice = signIn()
        imSignIn(alice)
        val carolIm = carol.imInfo!!.im_id!!
        val chat = openChat(Routes.chat(carolIm, null)).get()

        // Carol has never signed in to the IM service: the send fails.
        chat.sendText("hi")
        // A failed send shows as a row whose texts are the status mark "!" followed by the
        // message.
        waitUntil { chat.rows() == listOf(listOf("!", "hi")) }

        // Carol signs in on her phone and writes; then the failed message is resent by its status.
        JMessageClient.sendFromOtherDevice(carolIm, carol.baseInfo.uid, alice.imInfo!!.im_id!!, TextContent("hey"))
        waitUntil { chat.rows().size == 2 }
        // Row 1 is the older, failed message. Tapping its status view resends it, so the list ends
        // with Carol's reply above the resent text.
        find(chat.row(1).itemView) { it is TextView && it.text == "!" }!!.performClick()
        waitUntil { chat.rows() == listOf(listOf("hey"), listOf("hi")) }
    }

    @Test
    fun aChatWithoutTargetIdDoesNotOpen() {
        imSignIn(signIn())
        val error = runCatching { openChat(Routes.chat) }.exceptionOrNull()
        // The route has no target id, and the error may come wrapped, so the whole cause chain is
        // searched for an IllegalStateException.
        assertTrue(generateSequence(error) { it.cause }.any { it is IllegalStateException })
    }
}
