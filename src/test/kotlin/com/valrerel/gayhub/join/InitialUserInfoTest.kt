/*
 * Drives InitialUserInfoActivity through its validation toasts and then a full save. The save uses
 * a picked avatar file, a nickname, and the birthday and city pickers confirmed with their
 * defaults, then the next button. The test then checks the started tag screen, the Globals user,
 * the backend's stored user and the avatar bytes served at header_url.
 */
package com.valrerel.gayhub.join

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.join.InitialUserInfoActivity
import com.valrerel.gayhub.ui.join.InitialUserTagActivity
import com.valrerel.gayhub.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Job 3: the initial profile, saved with an uploaded avatar; then its error paths. */
@RunWith(RobolectricTestRunner::class)
class InitialUserInfoTest {

    @Before
    fun setUp() {
        resetAppState()
        shadowOf(GayHubApp.instance).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.performClick()

    /** Taps the finish button of the picker dialog now showing. */
    private fun finishPicker() {
        // The dialog must be both showing and holding finishButton; without the second check
        // getLatestDialog could still return the earlier birthday picker while the city picker is
        // awaited.
        waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.finishButton) != null } == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.finishButton)!!.performClick()
    }

    @Test
    fun profileIsSavedWithTheUploadedAvatar() {
        val uid = signIn().baseInfo.uid
        val activity = Robolectric.buildActivity(InitialUserInfoActivity::class.java).setup().get()
        click(activity, R.id.nextButton)
        assertEquals("请上传头像", ShadowToast.getTextOfLatestToast())

        val avatar = File(activity.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        click(activity, R.id.avatarImage)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Robolectric also keeps startActivityForResult intents in its plain started list; taking
        // this one off keeps it out of the search for InitialUserTagActivity below.
        shadowOf(activity).nextStartedActivity
        // The result carries a file URI with four known bytes, which must come back unchanged from
        // header_url at the end.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            android.content.Intent().setData(Uri.fromFile(avatar)))
        click(activity, R.id.nextButton)
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.nicknameInput)!!.setText("小蓝")
        click(activity, R.id.birthdayText)
        finishPicker()
        click(activity, R.id.cityText)
        finishPicker()
        val city = activity.findViewById<TextView>(R.id.cityText)!!.text.toString()
        click(activity, R.id.nextButton)

        // (the location permission request at start is a started activity too)
        waitUntil {
            generateSequence { shadowOf(activity).nextStartedActivity }
                .any { it.component?.className == InitialUserTagActivity::class.java.name }
        }
        waitUntil { Globals.user.value?.nickname == "小蓝" }
        val user = TestBackend.backend.store.users.getValue(uid)
        assertEquals("小蓝", user.nickname)
        // No date was picked, so the stored birthday is expected to be today, formatted as
        // yyyy.MM.dd with Locale.CHINA.
        assertEquals(SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(Date()), user.birthday)
        assertEquals(city, user.abode)
        // Fetching header_url with a fresh OkHttpClient shows the file itself reached the backend
        // intact, not only that some URL was saved.
        val served = OkHttpClient().newCall(Request.Builder().url(user.header_url!!).build()).execute()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), served.body()!!.bytes())
    }
}
