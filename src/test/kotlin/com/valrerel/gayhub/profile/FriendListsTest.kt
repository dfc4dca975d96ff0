/*
 * Tests of FollowingListFragment and TagSelectorDialog, each hosted in a bare AppCompatActivity
 * rather than the app's own screens. One checks that a failed unfollow leaves the row in the list.
 * The other checks that the tag dialog comes back after the activity is recreated. The backend
 * store comes from profileBackend, and setUp resets app state before each test.
 */
package com.valrerel.gayhub.profile

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.profile.friend.FollowingListFragment
import app.ui.common.TagSelectorDialog
import com.valrerel.gayhub.R
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.data.entity.Tag
import com.valrerel.gayhub.newUser
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.row
import com.valrerel.gayhub.rowTexts
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.backend.Follow
import stubs.backend.follows

/** The other version's user lists and dialogs (app.profile.friend, app.ui.common), each in a plain activity. */
@RunWith(RobolectricTestRunner::class)
class FriendListsTest {
    /**
     * JUnit 4 builds a new test instance for every test, so this runs once per test.
     */
    private val store = profileBackend().store

    @Before
    fun setUp() = resetAppState()

    @Test
    fun failedUnfollowPutsTheRowBack() {
        val me = signIn { completeProfile() }.baseInfo.uid
        val idol = newUser("小白")
        // The follow is written straight into the store under its lock; only the last argument, 0,
        // is not explained here.
        synchronized(store) { store.follows += Follow(store.nextId(), me, idol.uid, 0) }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = FollowingListFragment()
        // commitNow adds the fragment at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
        waitUntil { list.rowTexts(R.id.usernameText) == listOf("小白") }
        // The user is gone from the server when the unfollow arrives, so it fails.
        synchronized(store) { store.users.remove(idol.uid) }
        // The follow button of the followed row sends the unfollow, which fails because the user
        // was removed above.
        list.row(0).findViewById<View>(R.id.followButton)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "用户不存在" }
        // After the error toast, the row must still be there: the list puts back a row whose
        // unfollow failed.
        assertEquals(listOf("小白"), list.rowTexts(R.id.usernameText))
    }

    @Test
    fun tagDialogIsRestoredAfterAConfigurationChange() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // Shows the dialog under the tag "tags", the name the checks below look it up by.
        TagSelectorDialog.newInstance("职业", arrayListOf(Tag("学生")), true) {}
            .show(controller.get().supportFragmentManager, "tags")
        waitUntil { controller.get().supportFragmentManager.findFragmentByTag("tags")?.view != null }
        // recreate destroys and rebuilds the activity; the fragment manager must then hold a
        // fragment with a view under the same tag.
        controller.recreate()
        waitUntil { controller.get().supportFragmentManager.findFragmentByTag("tags")?.view != null }
    }
}
