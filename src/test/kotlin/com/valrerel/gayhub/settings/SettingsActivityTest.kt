/*
 * Robolectric tests for the settings screen. Each test resets app state, may sign in against the
 * in-memory test backend, builds a SettingsActivity and clicks its views by id. It then checks the
 * intents started, the toasts, the cache size label, the session values in Globals and the
 * server's store. Reads of TestBackend.backend.store are wrapped in synchronized(store) because
 * the backend runs its handlers while holding that same lock. Logout and account deletion raise a
 * confirmation alert, which confirmLatestAlert answers by tapping its positive button.
 */
package com.valrerel.gayhub.settings

import android.os.Looper
import android.view.View
import android.widget.TextView
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.api.BasicCallback
import com.bumptech.glide.Glide
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.profile.UserListActivity
import com.valrerel.gayhub.ui.settings.AboutActivity
import com.valrerel.gayhub.ui.settings.FeedbackActivity
import com.valrerel.gayhub.ui.settings.SettingsActivity
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.feedbacks
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import stubs.backend.ApiError
import stubs.backend.registerSettings

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val store = TestBackend.backend.store
    /**
     * Glide's default disk cache folder under this app's cacheDir; tests write bytes here to give
     * the cache size label something to count.
     */
    private val glideCache = File(GayHubApp.instance.cacheDir, "image_manager_disk_cache")

    @Before
    fun setUp() {
        resetAppState()
        // Set after resetAppState, so every test starts with memberDisabled true whatever the
        // reset leaves.
        Globals.memberDisabled.value = true
        // Glide is one per JVM here, but each test's app has its own cache folder.
        Glide.tearDown()
    }

    /**
     * setup() runs create, start and resume, so the views exist and any loading begun in those
     * steps has started.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.cacheSize(): String = findViewById<TextView>(R.id.cacheSizeText)!!.text.toString()

    private fun SettingsActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun buttonsOpenTheirScreens() {
        signIn { completeProfile() }
        val activity = open()
        activity.click(R.id.blacklistButton)
        // nextStartedActivity removes and returns the oldest intent not yet read, so each check
        // after a click reads the intent that click started.
        val blacklist = shadowOf(activity).nextStartedActivity
        assertEquals(UserListActivity::class.java.name, blacklist.component!!.className)
        assertEquals(UserListActivity.Type.BLACKLIST, blacklist.getSerializableExtra("type"))
        activity.click(R.id.feedbackButton)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click(R.id.aboutButton)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun showsTheCacheSizeThenClearsIt() {
        glideCache.mkdirs()
        // 2048 bytes is 2048 / 1024 = 2 KB, shown with two decimals as "2.00 KB"; an empty or
        // missing folder shows "0.0 Byte".
        File(glideCache, "cached.0").writeBytes(ByteArray(2048))
        val activity = open()
        waitUntil { activity.cacheSize() == "2.00 KB" }

        activity.click(R.id.clearCacheButton)
        // The toast comes before the label is read, so the size is checked after clearing has
        // reported success.
        waitUntil { ShadowToast.getTextOfLatestToast() == "清理成功" }
        waitUntil { activity.cacheSize() == "0.0 Byte" }
        assertFalse(File(glideCache, "cached.0").exists())
    }

    @Test
    fun freshInstallWithoutCacheFolderShowsASize() {
        // Removing the whole folder checks that the size still shows as zero when the directory
        // does not exist.
        glideCache.deleteRecursively()
        val activity = open()
        waitUntil { activity.cacheSize() == "0.0 Byte" }
    }

    @Test
    fun logoutReturnsToCommunitySignedOut() {
        val auth = signIn { completeProfile() }
        val imLogin = CountDownLatch(1)
        // Logs into the IM service as the signed-in user so that logout has an IM session to end;
        // the callback counts down whatever the response code, so the latch only proves the
        // service answered within five seconds.
        JMessageClient.login(Globals.user.value!!.im_id!!, "pw", object : BasicCallback() {
            override fun gotResult(responseCode: Int, responseMessage: String?) = imLogin.countDown()
        })
        assertTrue(imLogin.await(5, TimeUnit.SECONDS))
        val activity = open()

        activity.click(R.id.logoutButton)
        confirmLatestAlert()
        // Logout finishes asynchronously; the intent and the cleared globals are checked only
        // after auth has become null.
        waitUntil { Globals.auth.value == null }
        assertEquals(Routes.home("community"), shadowOf(activity).nextStartedActivity.data.toString())
        assertNull(Globals.user.value)
        assertNull(Globals.vip.value)
        assertNull(JMessageClient.getMyInfo())
        // The server ended the session: the old token no longer signs anyone in.
        assertFalse(synchronized(store) { auth.baseInfo.token in store.tokens })
    }

    @Test
    fun deletionRequestReachesTheServerAsFeedback() {
        val uid = signIn { completeProfile() }.baseInfo.uid
        val activity = open()

        activity.click(R.id.destroyAccountButton)
        confirmLatestAlert()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已收到您的账号注销申请，我们将在48小时内为你注销账号" }
        // Exactly one feedback row for this uid, and its content carries the uid.
        assertEquals(listOf("账号注销申请：UID $uid"), synchronized(store) { store.feedbacks.filter { it.uid == uid }.map { it.content } })
        // The session stays.
        assertNotNull(Globals.auth.value)
    }

    @Test
    fun failedDeletionRequestShowsTheErrorOnly() {
        signIn { completeProfile() }
        val activity = open()
        // Replaces the feed_back handler with one that throws ApiError(0, ...), which the backend
        // turns into a code 0 answer with that text as desc.
        TestBackend.backend.handle("feed_back") { throw ApiError(0, "提交失败") }
        try {
            activity.click(R.id.destroyAccountButton)
            confirmLatestAlert()
            waitUntil { ShadowToast.getTextOfLatestToast() == "提交失败" }
        } finally { registerSettings(TestBackend.backend) }
        // A count of one means only the error toast appeared, with no success toast after it.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun deletionWithNoUserLoadedDoesNothing() {
        // No sign-in here, so no user is loaded.
        val activity = open()
        activity.click(R.id.destroyAccountButton)
        // Runs all pending main-thread work, so a dialog posted by the click would already exist.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
