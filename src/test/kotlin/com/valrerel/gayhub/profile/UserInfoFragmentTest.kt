/*
 * Checks the profile screen's info page, which sits at pager index 2. On one's own profile, it
 * edits the nickname, the birthday and the body type, and checks that each change reaches both the
 * stub backend's store and the screen. On another user's profile, it checks that the fields show
 * the server's values and cannot be changed. Server state is read through serverUser under the
 * store's lock. Each change is polled with waitUntil, because saves finish asynchronously.
 */
package com.valrerel.gayhub.profile

import com.valrerel.gayhub.newUser
import com.valrerel.gayhub.rowTexts
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.profile.ProfileActivity
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StoredUser

/** The 资料 page (UserInfoFragment): one's own info is edited there, another's is read only. */
@RunWith(RobolectricTestRunner::class)
class UserInfoFragmentTest {
    private val backend = profileBackend()

    @Before
    fun setUp() = resetAppState()

    private fun infoPage(url: String): Activity {
        val activity = launch(ProfileActivity::class.java, url).get()
        // Nothing here waits for the page's fragment, so callers poll for a field's text before
        // they act.
        activity.view<ViewPager>(R.id.profilePager).currentItem = 2
        return activity
    }

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * getValue throws if the store has no user for this uid.
     */
    private fun serverUser(uid: String): StoredUser = synchronized(backend.store) { backend.store.users.getValue(uid) }

    /** The keyboard opens (the window's content grows past the visible frame) and closes again. */
    private fun Activity.openAndCloseKeyboard() {
        val root = window.decorView
        val (width, height) = root.width to root.height
        root.layout(0, 0, width, height * 2)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        root.layout(0, 0, width, height)
        root.viewTreeObserver.dispatchOnGlobalLayout()
    }

    @Test
    fun editNicknameBirthdayAndBodyType() {
        // The profile starts with height 175 and weight 60, and the page joins these as
        // 175cm/60kg.
        val uid = signIn { completeProfile(); nickname = "旧名"; height = "175"; weight = "60" }.baseInfo.uid
        val activity = infoPage(Routes.myProfile)
        waitUntil { activity.findViewById<EditText>(R.id.nicknameInput)?.text?.toString() == "旧名" }
        assertEquals("175cm/60kg", activity.text(R.id.heightWeightText))

        // Nickname: saved when the keyboard hides.
        activity.view<EditText>(R.id.nicknameInput).setText("新名")
        // Setting the text alone is not expected to save anything. The new name is awaited only
        // after the keyboard closes, both in the store and in Globals.user.
        activity.openAndCloseKeyboard()
        waitUntil { serverUser(uid).nickname == "新名" && Globals.user.value?.nickname == "新名" }

        // Birthday: the date picker's wheels, then finish.
        activity.view<View>(R.id.birthdayText).performClick()
        val picker = latestDialog().window!!.decorView
        // Only the first NumberPicker in the dialog is set, to 1995. The remaining wheels keep
        // their values, and the test expects the result to be 1995.01.01.
        picker.allViews().filterIsInstance<NumberPicker>().first().value = 1995
        picker.findViewById<View>(R.id.finishButton)!!.performClick()
        waitUntil { serverUser(uid).birthday == "1995.01.01" && activity.text(R.id.birthdayText) == "1995.01.01" }

        // Body type: one tag from get_character, saved by id; the page shows its name.
        activity.view<View>(R.id.bodyTypeRow).performClick()
        waitUntil { latestDialog().window!!.decorView.findText("健壮") != null }
        // A touch on the tag's text lands on its row, which toggles it.
        (latestDialog().window!!.decorView.findText("健壮")!!.parent as View).performClick()
        latestDialog().findViewById<View>(R.id.okButton)!!.performClick()
        // The stored value is the tag's id, 3, while the tag list on the page shows the tag's
        // name.
        waitUntil { serverUser(uid).character_id == "3" }
        val tags = activity.view<RecyclerView>(R.id.bodyTypeTagsRecyclerView)
        waitUntil { tags.rowTexts(R.id.tagText) == listOf("健壮") }
        // Once a tag is chosen, the placeholder for "no selection" is made invisible rather than
        // gone.
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.bodyTypeUnSelectedText).visibility)
    }

    @Test
    fun othersInfoIsReadOnly() {
        signIn { completeProfile() }
        val other = newUser("阿明").also { synchronized(backend.store) { it.abode = "上海"; it.job = "O" } }
        val activity = infoPage(Routes.profile(other.uid))
        waitUntil { activity.findViewById<EditText>(R.id.nicknameInput)?.text?.toString() == "阿明" }
        assertEquals("上海", activity.text(R.id.cityText))
        assertEquals("0", activity.text(R.id.roleText))
        // Read-only shows here as a disabled nickname field and a birthday field with no click
        // listener.
        assertFalse(activity.view<EditText>(R.id.nicknameInput).isEnabled)
        assertFalse(activity.view<View>(R.id.birthdayText).hasOnClickListeners())
    }
}
