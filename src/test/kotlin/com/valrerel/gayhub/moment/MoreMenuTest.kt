/*
 * Tests of the more menu on a moment's detail screen: the author deletes his moment, another user
 * reports it, and the server refuses a delete by someone who is not the author. Menu items are
 * chosen by their text through chooseInLatestDialog. Results are checked through RxBus events, the
 * next started activity, and the backend store read under its lock.
 */
package com.valrerel.gayhub.moment

import android.net.Uri
import android.widget.ImageButton
import android.widget.TextView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.event.MomentDeletedEvent
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.moments
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface

@RunWith(RobolectricTestRunner::class)
class MoreMenuTest {

    @Test
    fun deletingOnesOwnMomentRemovesIt() {
        resetAppState()
        signIn { completeProfile() }
        val did = postMoment("要删掉的")
        val deleted = mutableListOf<String>()
        // Subscribes before the screen opens so the delete event is caught; the subscription is
        // disposed once the activity finishes.
        val subscription = RxBus.event<MomentDeletedEvent>().subscribe { deleted += it.momentId }
        val activity = openDetail(did).get()
        waitUntil { activity.moment != null }

        activity.view<ImageButton>(R.id.moreButton).performClick()
        // Choosing "删除" opens a confirmation, whose positive button then sends the delete.
        chooseInLatestDialog("删除")
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The detail finishes itself after a successful delete.
        waitUntil { activity.isFinishing }
        subscription.dispose()

        // Exactly one event, carrying this moment's id.
        assertEquals(listOf(did), deleted)
        val store = TestBackend.backend.store
        assertTrue(synchronized(store) { store.moments.none { it.did.toString() == did } })
    }

    @Test
    fun anotherUsersMomentIsReported() {
        resetAppState()
        // Unlike the delete tests, this one sets memberDisabled before signing in.
        Globals.memberDisabled.value = true
        signIn { completeProfile() }
        val did = postMoment("别人的")
        signInAnother { completeProfile() }
        val activity = openDetail(did).get()
        waitUntil { activity.view<TextView>(R.id.contentText).text.toString() == "别人的" }

        activity.view<ImageButton>(R.id.moreButton).performClick()
        chooseInLatestDialog("举报")
        // The report screen is started with the report route for no user and this moment's id.
        assertEquals(Uri.parse(Routes.report(null, did)), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun anotherUsersMomentCannotBeDeleted() {
        resetAppState()
        signIn { completeProfile() }
        val did = postMoment("不能删")
        signInAnother { completeProfile() }
        // The delete is called directly as the second user, outside the screen; blockingGet must
        // throw, and runCatching turns the throw into the error checked below.
        val error = runCatching {
            com.valrerel.gayhub.data.Repository.restApi.del_dmc(did)
                .map(com.valrerel.gayhub.tool.ApiResponseMapper()).blockingGet()
        }.exceptionOrNull()
        assertTrue(error != null)
        val store = TestBackend.backend.store
        // The refused delete leaves the moment in the store.
        assertTrue(synchronized(store) { store.moments.any { it.did.toString() == did } })
    }
}
