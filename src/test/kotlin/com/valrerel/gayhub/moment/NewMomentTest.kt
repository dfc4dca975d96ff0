/*
 * Tests of composing a new moment: picking two images through the system picker, opening one in
 * the photo viewer, removing one, publishing, and refusing an empty moment. open builds the screen
 * from its route. pickTwoImages grants permissions, taps the add tile, checks that an
 * ACTION_GET_CONTENT request was started, and answers it with two PNG files written to the cache
 * directory, so the later steps work with real file URIs. After publishing, the test reads the
 * stored moment back from the backend store.
 */
package com.valrerel.gayhub.moment

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import app.model.FeedEvent
import com.privifen.photoviewer.PhotoViewerActivity
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.ui.moment.NewMomentActivity
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.moments
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class NewMomentTest {

    /**
     * Builds the same ACTION_VIEW intent the route uses, with the class set so Robolectric starts
     * NewMomentActivity.
     */
    private fun open(): NewMomentActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Routes.newMoment))
            .setClass(GayHubApp.instance, NewMomentActivity::class.java)
        return Robolectric.buildActivity(NewMomentActivity::class.java, intent).setup().get()
    }

    private fun imageFile(name: String): Uri {
        val file = File(GayHubApp.instance.cacheDir, name)
        // Writes the base64 part of the PNG data URI, after its comma, as raw bytes; the same name
        // overwrites the earlier file.
        file.writeBytes(Base64.getDecoder().decode(PNG.substringAfter(",")))
        return Uri.fromFile(file)
    }

    /** Taps the add tile and answers the picker with two images. */
    private fun pickTwoImages(activity: NewMomentActivity): RecyclerView {
        // Permissions are granted before the tap, so the next started activity for result must be
        // the picker request itself.
        shadowOf(GayHubApp.instance).grantPermissions(
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"
        )
        val images = activity.view<RecyclerView>(R.id.imagesRecyclerView)
        // Before any pick the list holds only the add tile, at position 0.
        waitUntil { images.findViewHolderForAdapterPosition(0) != null }
        images.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val result = Intent().apply {
            // Both URIs go into one ClipData, the form a picker uses to return several images.
            clipData = ClipData.newRawUri("", imageFile("one.png")).apply { addItem(ClipData.Item(imageFile("two.png"))) }
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result)
        // Three items are expected: the two images at positions 0 and 1 and the add tile after
        // them, as the later taps on positions 0 and 1 show.
        waitUntil { images.adapter!!.itemCount == 3 && images.findViewHolderForAdapterPosition(2) != null }
        return images
    }

    @Test
    fun aNewMomentWithTwoImagesIsPublished() {
        resetAppState()
        val auth = signIn { completeProfile() }
        val feedEvents = mutableListOf<FeedEvent>()
        // Subscribes before publishing so the FeedEvent is caught.
        val subscription = RxBus.event<FeedEvent>().subscribe { feedEvents += it }
        val activity = open()
        pickTwoImages(activity)

        activity.view<EditText>(R.id.contentInput).setText("两张图")
        activity.view<View>(R.id.publishButton).performClick()
        // Publishing ends with the activity finishing; this wait is given 10000 instead of the
        // default.
        waitUntil(10000) { activity.isFinishing }
        subscription.dispose()
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast())
        // Exactly one FeedEvent per publish.
        assertEquals(1, feedEvents.size)
        val store = TestBackend.backend.store
        // The newest stored moment of this user is the one just published.
        val moment = synchronized(store) { store.moments.last { it.uid == auth.baseInfo.uid } }
        assertEquals("两张图", moment.content)
        assertEquals(2, moment.imgs.size)
    }

    @Test
    fun anImageOpensTheViewerAndItsDeleteButtonRemovesIt() {
        resetAppState()
        signIn { completeProfile() }
        val activity = open()
        val images = pickTwoImages(activity)

        // Tapping the second image starts the photo viewer with both URIs and index 1.
        images.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(2, viewer.getParcelableArrayListExtra<Uri>("uris")!!.size)
        assertEquals(1, viewer.getIntExtra("index", -1))
        val screen = Robolectric.buildActivity(PhotoViewerActivity::class.java, viewer).setup().get()
        // The viewer counts from one, so index 1 of 2 images shows "2/2".
        assertEquals("2/2", screen.positionText.text.toString())

        // The delete button of position 0 removes the first image, so the count falls from 3 to 2,
        // one image plus the add tile.
        images.findViewHolderForAdapterPosition(0)!!.itemView.view<ImageButton>(R.id.deleteButton).performClick()
        waitUntil { images.adapter!!.itemCount == 2 }
    }

    @Test
    fun anEmptyMomentIsNotPublished() {
        resetAppState()
        signIn { completeProfile() }
        val activity = open()
        // An empty moment gives the toast "请输入内容" at once, the screen stays open and the input
        // stays empty.
        activity.view<View>(R.id.publishButton).performClick()
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertTrue(activity.view<EditText>(R.id.contentInput).text.isEmpty())
    }
}
