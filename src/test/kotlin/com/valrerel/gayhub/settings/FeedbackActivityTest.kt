/*
 * Checks the feedback screen. One test picks an image through the add tile, enters text and
 * publishes, then reads the stored feedback and downloads its image URL to compare the bytes. The
 * other publishes with empty text and expects a refusal toast and nothing stored. setUp grants
 * storage and camera permissions up front, so the add tile can go on to the picker.
 */
package com.valrerel.gayhub.settings

import com.valrerel.gayhub.row
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.ui.settings.FeedbackActivity
import com.valrerel.gayhub.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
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
import stubs.backend.feedbacks
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private val store = TestBackend.backend.store

    @Before
    fun setUp() {
        resetAppState()
        shadowOf(GayHubApp.instance).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        )
    }

    private fun open(): FeedbackActivity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()

    @Test
    fun feedbackWithAnImageIsStoredOnTheServer() {
        val uid = signIn().baseInfo.uid
        val activity = open()
        val images = activity.findViewById<RecyclerView>(R.id.imagesRecyclerView)!!

        // The add tile asks for the permissions, then opens the picker.
        images.row(0).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The bytes run from 0 to 127, then wrap to negative values, because toByte keeps only the
        // low eight bits. For example, index 200 gives -56, and index 299 gives 43.
        val bytes = ByteArray(300) { it.toByte() }
        val picked = File(activity.cacheDir, "shot.png").apply { writeBytes(bytes) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        activity.findViewById<EditText>(R.id.contentInput)!!.setText("很好用")
        activity.findViewById<View>(R.id.publishButton)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "提交成功" }
        // A successful submit also finishes the activity.
        assertTrue(activity.isFinishing)

        val feedback = synchronized(store) { store.feedbacks.single { it.uid == uid } }
        assertEquals("很好用", feedback.content)
        // The one image URL serves the picked bytes back.
        val body = OkHttpClient().newCall(Request.Builder().url(feedback.imgs!!).build()).execute().body()!!.bytes()
        assertArrayEquals(bytes, body)
    }

    @Test
    fun emptyTextIsRefused() {
        val uid = signIn().baseInfo.uid
        val activity = open()
        activity.findViewById<View>(R.id.publishButton)!!.performClick()
        // The refusal toast appears at once, with no wait. The activity stays open, and nothing is
        // stored for this uid.
        assertEquals("请输入你的意见或建议", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertTrue(synchronized(store) { store.feedbacks.none { it.uid == uid } })
    }
}
