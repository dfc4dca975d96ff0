/*
 * Each test resets app state, then calls Actions.request. It checks both the returned answer and
 * which route, if any, the refusal opened.
 */
package com.valrerel.gayhub

import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.FollowAction
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.ScrollUserCardAction
import com.valrerel.gayhub.tool.SwitchMomentAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Actions.request: the gates in front of follow, like, scroll and the other actions. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private val app get() = GayHubApp.instance
    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call sees only what
     * was started since the last call. Null means nothing was opened.
     */
    private fun opened() = shadowOf(app).nextStartedActivity?.data?.toString()

    @Test
    fun withoutAgreementActionsAreRefused() {
        resetAppState(agreed = false)
        assertFalse(Actions.request(app, SwitchMomentAction))
        assertEquals(Routes.home("agreement"), opened())
    }

    @Test
    fun followNeedsSignInThenMembership() {
        resetAppState()
        assertFalse(Actions.request(app, FollowAction))
        assertEquals(Routes.login, opened())

        // With a signed-in user whose profile is complete, follow gets past the login gate and
        // stops at the membership gate.
        signIn { completeProfile() }
        assertFalse(Actions.request(app, FollowAction))
        assertEquals(Routes.memberDialog, opened())

        Globals.memberDisabled.value = true
        assertTrue(Actions.request(app, FollowAction))
        assertNull(opened())
    }

    @Test
    fun scrollingChecksOnlyEveryNthCardAndFromCard40() {
        resetAppState()
        // The threshold is 10. Card 7 passes without a check. Card 20 is refused and opens login,
        // since no one is signed in.
        Globals.browseHowManyTriggerPopups.value = 10
        assertTrue(Actions.request(app, ScrollUserCardAction(7)))
        assertFalse(Actions.request(app, ScrollUserCardAction(20)))
        assertEquals(Routes.login, opened())
        // Card 41 is not a multiple of 10 but is still refused, because it is past card 40.
        assertFalse(Actions.request(app, ScrollUserCardAction(41)))
    }
}
