/*
 * Checks that ConversationListFragment, hosted in a bare AppCompatActivity, reloads its
 * conversations once per view creation and once per IM sign-in event. Each reload is counted by a
 * java.util.logging handler on MockWebServer's logger, which matches requests naming an IM id the
 * server does not know.
 */
package com.valrerel.gayhub.message

import androidx.appcompat.app.AppCompatActivity
import app.message.conversation.ConversationListFragment
import app.util.RxBus
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.model.Conversation
import com.valrerel.gayhub.event.ImLoginEvent
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.waitUntil
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** The other version's conversation list (app.message.conversation) in a plain activity. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {

    @Test
    fun signInEventReloadsOnceAfterTheViewIsRecreated() {
        resetAppState()
        signIn()
        waitUntil { JMessageClient.getMyInfo() != null }
        // A chat with an IM id the server doesn't know: each reload asks the server for it again.
        Conversation.createSingleConversation("im-unknown", null)
        val lookups = AtomicInteger()
        val log = object : Handler() {
            override fun publish(record: LogRecord) { if (record.message.contains("im_id=im-unknown")) lookups.incrementAndGet() }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger(MockWebServer::class.java.name).addHandler(log)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ConversationListFragment()
        val manager = activity.supportFragmentManager
        manager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Back from the back stack: the view is destroyed and made again.
        manager.beginTransaction().detach(fragment).commitNow()
        manager.beginTransaction().attach(fragment).commitNow()
        // Two lookups are expected: one for the first view, one for the view made again after
        // detach and attach.
        waitUntil { lookups.get() == 2 }
        RxBus.post(ImLoginEvent())
        waitUntil { lookups.get() >= 3 }
        // The sleep and the empty wait give any extra reload time to arrive, so the final count of
        // 3 shows the sign-in event reloaded only once.
        Thread.sleep(300)
        waitUntil { true }
        // The handler is removed before the assertion, so it counts no requests from later tests.
        Logger.getLogger(MockWebServer::class.java.name).removeHandler(log)
        assertEquals(3, lookups.get())
    }
}
