/*
 * Drives InitialUserTagActivity. The role is picked from a bottom-sheet dialog, and the body type
 * and characteristic tags come from TagSelectorDialog fragments. The saved values are then read
 * back from Globals and the backend store. A second test checks that a tag dialog open when the
 * activity is recreated does not come back.
 */
package com.valrerel.gayhub.join

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.common.TagSelectorDialog
import com.valrerel.gayhub.ui.join.InitialUserTagActivity
import com.valrerel.gayhub.waitUntil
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

/** Job 4: the role, body type and characteristic tags saved; then its error paths. */
@RunWith(RobolectricTestRunner::class)
class InitialUserTagTest {

    @Before
    fun setUp() {
        resetAppState()
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.performClick()

    /** Checks the tags at the given positions of the tag dialog now showing, then taps OK. */
    private fun chooseTags(activity: InitialUserTagActivity, vararg positions: Int) {
        // The dialog is a fragment whose view is created after it is added, so both are awaited
        // before tagsRecyclerView is looked up.
        waitUntil { activity.supportFragmentManager.fragments.any { it is TagSelectorDialog && it.view != null } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<TagSelectorDialog>().single()
        val tags = dialog.requireView().findViewById<RecyclerView>(R.id.tagsRecyclerView)!!
        for (position in positions) {
            // A row's view holder exists only once the list has laid it out, so each position is
            // awaited before its click.
            waitUntil { tags.findViewHolderForAdapterPosition(position) != null }
            tags.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        dialog.requireView().findViewById<View>(R.id.okButton)!!.performClick()
        // Waiting for the fragment to leave keeps the next chooseTags call from finding two
        // dialogs, which would make single() throw.
        waitUntil { activity.supportFragmentManager.fragments.none { it is TagSelectorDialog } }
    }

    @Test
    fun tagsAreSaved() {
        val uid = signIn().baseInfo.uid
        val activity = Robolectric.buildActivity(InitialUserTagActivity::class.java).setup().get()
        click(activity, R.id.roleText)
        // Taps the first child of ll_dialog_bottom_sheet, the first option of the role sheet just
        // shown.
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.ll_dialog_bottom_sheet)!!.getChildAt(0).performClick()
        assertEquals("0", activity.findViewById<TextView>(R.id.roleText)!!.text.toString())
        click(activity, R.id.nextButton)
        assertEquals("请选择体型", ShadowToast.getTextOfLatestToast())

        click(activity, R.id.bodyTypeRow)
        chooseTags(activity, 1)
        click(activity, R.id.characteristicRow)
        // The assertions below expect positions 0 and 2 stored comma-joined in hobby_tags, and
        // body type position 1 stored as character_id "2".
        chooseTags(activity, 0, 2)
        click(activity, R.id.nextButton)

        waitUntil { activity.isFinishing && Globals.user.value?.job == "O" }
        val user = TestBackend.backend.store.users.getValue(uid)
        assertEquals("O", user.job)
        assertEquals("2", user.character_id)
        assertEquals("阳光,运动", user.hobby_tags)
        assertTrue(user.isTagCompleted())
    }

    @Test
    fun aTagDialogOpenWhenTheScreenIsRecreatedCloses() {
        signIn()
        val controller = Robolectric.buildActivity(InitialUserTagActivity::class.java).setup()
        click(controller.get(), R.id.bodyTypeRow)
        waitUntil { controller.get().supportFragmentManager.fragments.any { it is TagSelectorDialog } }
        // recreate() destroys and rebuilds the activity while the dialog fragment is still added;
        // the wait checks the rebuilt fragment manager ends up without it.
        controller.recreate()
        waitUntil { controller.get().supportFragmentManager.fragments.none { it is TagSelectorDialog } }
    }
}
