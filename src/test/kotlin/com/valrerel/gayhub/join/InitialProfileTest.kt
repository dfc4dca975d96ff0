package com.valrerel.gayhub.join

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.ui.common.TagSelectorDialog
import com.valrerel.gayhub.ui.join.InitialUserInfoActivity
import com.valrerel.gayhub.ui.join.InitialUserTagActivity
import com.valrerel.gayhub.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/** Job 3 (the initial profile) and job 4 (the tags), then their error paths. */
@RunWith(RobolectricTestRunner::class)
class InitialProfileTest {

    @Before
    fun setUp() {
        resetAppState()
        shadowOf(GayHubApp.instance).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** Taps the finish button of the picker dialog now showing. */
    private fun finishPicker() {
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.finishButton) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.finishButton).performClick()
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
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            android.content.Intent().setData(Uri.fromFile(avatar)))
        click(activity, R.id.nextButton)
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.nicknameInput).setText("小蓝")
        click(activity, R.id.birthdayText)
        finishPicker()
        click(activity, R.id.cityText)
        finishPicker()
        val city = activity.findViewById<TextView>(R.id.cityText).text.toString()
        click(activity, R.id.nextButton)

        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(InitialUserTagActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val user = TestBackend.backend.store.users.getValue(uid)
        assertEquals("小蓝", user.nickname)
        assertEquals(SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(Date()), user.birthday)
        assertEquals(city, user.abode)
        val served = OkHttpClient().newCall(Request.Builder().url(user.header_url!!).build()).execute()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), served.body()!!.bytes())
    }

    /** Checks the tags at the given positions of the tag dialog now showing, then taps OK. */
    private fun chooseTags(activity: InitialUserTagActivity, vararg positions: Int) {
        waitUntil { activity.supportFragmentManager.fragments.any { it is TagSelectorDialog && it.view != null } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<TagSelectorDialog>().single()
        val tags = dialog.requireView().findViewById<RecyclerView>(R.id.tagsRecyclerView)
        for (position in positions) {
            waitUntil { tags.findViewHolderForAdapterPosition(position) != null }
            tags.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        dialog.requireView().findViewById<View>(R.id.okButton).performClick()
        waitUntil { activity.supportFragmentManager.fragments.none { it is TagSelectorDialog } }
    }

    @Test
    fun tagsAreSaved() {
        val uid = signIn().baseInfo.uid
        val activity = Robolectric.buildActivity(InitialUserTagActivity::class.java).setup().get()
        click(activity, R.id.roleText)
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.ll_dialog_bottom_sheet).getChildAt(0).performClick()
        assertEquals("0", activity.findViewById<TextView>(R.id.roleText).text.toString())
        click(activity, R.id.nextButton)
        assertEquals("请选择体型", ShadowToast.getTextOfLatestToast())

        click(activity, R.id.bodyTypeRow)
        chooseTags(activity, 1)
        click(activity, R.id.characteristicRow)
        chooseTags(activity, 0, 2)
        click(activity, R.id.nextButton)

        waitUntil { activity.isFinishing }
        val user = TestBackend.backend.store.users.getValue(uid)
        assertEquals("O", user.job)
        assertEquals("2", user.character_id)
        assertEquals("阳光,运动", user.hobby_tags)
        assertTrue(user.isTagCompleted())
    }
}
