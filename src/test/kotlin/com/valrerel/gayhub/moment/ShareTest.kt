/*
 * Tests of the share button on a moment's detail screen. With memberDisabled set, sharing starts a
 * chooser whose wrapped send intent carries the moment's link. Without it, the tap routes to the
 * member dialog. Both tests open a freshly posted moment and wait for its text before tapping.
 */
package com.valrerel.gayhub.moment

import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    @Test
    fun shareOpensTheShareSheetWithTheLink() {
        resetAppState()
        // memberDisabled is set after the reset and before sign-in, so this user may share.
        Globals.memberDisabled.value = true
        signIn { completeProfile() }
        val activity = openDetail(postMoment("分享我")).get()
        waitUntil { activity.view<TextView>(R.id.contentText).text.toString() == "分享我" }

        activity.view<ImageButton>(R.id.shareButton).performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda keeps it the moment it
        // is not null; a second call would return a different intent or null.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // EXTRA_INTENT of the chooser is the wrapped send intent, whose text must contain the
        // site's address.
        val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://www.app.example/"))
    }

    @Test
    fun aNonMemberIsSentToTheMemberDialogInstead() {
        resetAppState()
        signIn { completeProfile() }
        val activity = openDetail(postMoment("分享我")).get()
        waitUntil { activity.view<TextView>(R.id.contentText).text.toString() == "分享我" }

        activity.view<ImageButton>(R.id.shareButton).performClick()
        // Here memberDisabled is not set, and the tap at once starts the member dialog route.
        assertEquals(Routes.memberDialog, shadowOf(activity).nextStartedActivity.data.toString())
    }
}
