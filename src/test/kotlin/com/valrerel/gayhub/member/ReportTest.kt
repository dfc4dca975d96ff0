/*
 * Robolectric tests of ReportActivity opened from the report route, either for a moment id or for
 * a user id. The helpers drive the screen as a user would: tapping the category bar opens a
 * BottomSheetListDialog whose matching row is clicked, and tapping the first tile of the image
 * list starts a content picker. The picker's result is fed back with a file written to the cache
 * dir. The tests then press the report button and compare TestBackend's report list before and
 * after, reading it under the store's lock.
 */
package com.valrerel.gayhub.member

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.ui.common.BottomSheetListDialog
import com.valrerel.gayhub.ui.common.ReportActivity
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.reports
import java.io.File

/** Reporting a moment with a screenshot, and the checks the report screen makes first. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {

    /**
     * setup() takes the activity through create, start and resume, so the screen is already laid
     * out when returned.
     */
    private fun open(userId: String?, momentId: String?): ReportActivity =
        Robolectric.buildActivity(
            ReportActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(Routes.report(userId, momentId)))
        ).setup().get()

    private fun pickCategory(activity: ReportActivity, name: String) {
        activity.view<View>(R.id.reportBar).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetListDialog
        // The sheet's rows are direct children of this container, and the row whose text equals
        // the category name is clicked.
        val root = sheet.findViewById<android.view.ViewGroup>(R.id.ll_dialog_bottom_sheet)!!
        (0 until root.childCount).map { root.getChildAt(it) }
            .first { it is TextView && it.text.toString() == name }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the add tile, lets the picker answer with one screenshot file. */
    private fun addScreenshot(activity: ReportActivity, bytes: ByteArray) {
        // Granted before the tap, since the test then expects the tap to start a GET_CONTENT
        // picker directly.
        shadowOf(GayHubApp.instance).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        val list = activity.view<RecyclerView>(R.id.imageList)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val file = File(activity.cacheDir, "screenshot.png").apply { writeBytes(bytes) }
        // receiveResult delivers the file's URI back to the activity under the request the picker
        // was started with.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aMomentReportWithAScreenshotReachesTheServer() {
        resetAppState()
        signIn { completeProfile() }
        val activity = open(null, "42")
        pickCategory(activity, "色情")
        assertEquals("色情", activity.view<TextView>(R.id.reportText).text.toString())
        // The 2048 bytes cycle through 0..250, so the served copy can be compared byte for byte.
        val bytes = ByteArray(2048) { (it % 251).toByte() }
        addScreenshot(activity, bytes)
        // Counting reports first lets drop(before).single() below isolate exactly the one this
        // submission adds.
        val before = synchronized(TestBackend.backend.store) { TestBackend.backend.reports.size }

        activity.view<View>(R.id.reportButton).performClick()
        // waitUntil polls until the success toast shows, and only then are the finishing state and
        // the stored report checked.
        waitUntil { ShadowToast.getTextOfLatestToast() == "举报成功" }
        assertTrue(activity.isFinishing)
        val report = synchronized(TestBackend.backend.store) { TestBackend.backend.reports.drop(before).single() }
        assertEquals("色情", report.remark)
        assertEquals("dmc", report.type)
        assertEquals("42", report.rpt_dmcid)
        // The screenshot's URL serves the bytes that were picked.
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(report.imgs.single()).build())
            .execute().body()!!.bytes()
        assertTrue(served.contentEquals(bytes))
    }

    @Test
    fun theScreenAsksForACategoryThenForAScreenshot() {
        resetAppState()
        // Another user, created straight in the store, is the target of this user report.
        val other = synchronized(TestBackend.backend.store) { TestBackend.backend.store.newUser(null).uid }
        signIn { completeProfile() }
        val activity = open(other, null)
        val before = synchronized(TestBackend.backend.store) { TestBackend.backend.reports.size }

        activity.view<View>(R.id.reportButton).performClick()
        // Pressing report with no category is refused with a toast. After a category is picked,
        // the missing screenshot is refused next, and the report count must not change.
        assertEquals("请选择举报类型", ShadowToast.getTextOfLatestToast())
        pickCategory(activity, "广告骚扰")
        activity.view<View>(R.id.reportButton).performClick()
        assertEquals("请上传证据截图", ShadowToast.getTextOfLatestToast())
        assertEquals(before, synchronized(TestBackend.backend.store) { TestBackend.backend.reports.size })
    }
}
