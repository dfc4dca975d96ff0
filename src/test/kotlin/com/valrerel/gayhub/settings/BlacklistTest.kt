/*
 * Checks the blacklist page, hosted by adding BlacklistFragment to the content view of a bare
 * AppCompatActivity. setUp resets state, turns membership off and signs in before each test. Each
 * test puts block pairs into the store under its lock, opens the page and polls the rows. The
 * tests cover a failed unblock, a successful unblock, opening a profile, and a row removed by an
 * unblock made elsewhere.
 */
package com.valrerel.gayhub.settings

import com.valrerel.gayhub.newUser
import com.valrerel.gayhub.rowTexts
import com.valrerel.gayhub.row
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.settings.BlacklistFragment
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.ApiError
import stubs.backend.registerProfile

/** The blacklist page (BlacklistFragment, hosted here in a plain activity). */
@RunWith(RobolectricTestRunner::class)
class BlacklistTest {
    /**
     * The store is used without profileBackend. registerProfile is called only to undo the failing
     * handler.
     */
    private val store = TestBackend.backend.store
    private lateinit var me: String

    @Before
    fun setUp() {
        resetAppState()
        // Membership off, so that a row opens the profile (RouteInterceptor) without it.
        Globals.memberDisabled.value = true
        me = signIn { completeProfile() }.baseInfo.uid
    }

    private fun openBlacklist(): Pair<AppCompatActivity, RecyclerView> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow adds the fragment and builds its view before findViewById looks for the list.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, BlacklistFragment()).commitNow()
        return host to host.findViewById<RecyclerView>(R.id.recyclerView)!!
    }

    @Test
    fun blockedUserIsListedThenUnblockedAndGone() {
        val other = newUser("小黑")
        // A block is stored as a pair of the blocker's uid and the blocked user's uid.
        synchronized(store) { blocks() += me to other.uid }
        val (_, list) = openBlacklist()
        waitUntil { list.rowTexts(R.id.usernameText) == listOf("小黑") }

        // A failed unblock puts the row back and shows no success toast.
        TestBackend.backend.handle("black") { throw ApiError(0, "操作失败") }
        try {
            list.row(0).findViewById<android.view.View>(R.id.relieveButton)!!.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "操作失败" }
        } finally { registerProfile(TestBackend.backend) }
        waitUntil { list.rowTexts(R.id.usernameText) == listOf("小黑") }
        // Only the error toast has been shown, so the count is 1. A success toast here would make
        // the count 2.
        assertEquals(1, ShadowToast.shownToastCount())

        list.row(0).findViewById<android.view.View>(R.id.relieveButton)!!.performClick()
        // The row is removed at once, before the server answers, so this is asserted without a
        // wait.
        assertEquals(emptyList<String>(), list.rowTexts(R.id.usernameText))
        // The toast waits for the server's answer.
        waitUntil { ShadowToast.getTextOfLatestToast() == "已取消拉黑" }
        waitUntil { synchronized(store) { (me to other.uid) !in blocks() } }
    }

    @Test
    fun rowOpensTheProfile() {
        val other = newUser("小白")
        synchronized(store) { blocks() += me to other.uid }
        val (host, list) = openBlacklist()
        waitUntil { list.rowTexts(R.id.usernameText) == listOf("小白") }

        list.row(0).performClick()
        assertEquals(Routes.profile(other.uid), shadowOf(host).nextStartedActivity.data.toString())
    }

    @Test
    fun unblockElsewhereRemovesTheRow() {
        val a = newUser("阿明")
        val b = newUser("阿强")
        synchronized(store) { blocks() += me to a.uid; blocks() += me to b.uid }
        val (_, list) = openBlacklist()
        // The expected order lists the second blocked user first.
        waitUntil { list.rowTexts(R.id.usernameText) == listOf("阿强", "阿明") }

        // As the other user's profile does it: black(uid, false) posts BlacklistEvent.
        Repository.restApi.black(a.uid, false).map(ApiResponseMapper()).blockingGet()
        waitUntil { list.rowTexts(R.id.usernameText) == listOf("阿强") }
    }
}
