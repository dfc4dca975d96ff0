/*
 * Drives Floo navigation from the application context and reads which URI the shadowed application
 * was asked to start. This checks the route rules for the agreement, sign-in, missing profile info
 * or tags, and membership. Each test resets the app state, with or without the agreement, and
 * signs in the user it needs.
 */
package com.valrerel.gayhub

import android.net.Uri
import com.valrerel.gayhub.tool.Globals
import me.drakeet.floo.Floo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The route checks every navigation goes through (Floo with RouteInterceptor, set up by GayHubApp). */
@RunWith(RobolectricTestRunner::class)
class RouteInterceptorTest {

    private fun open(url: String): Uri? {
        val app = GayHubApp.instance
        Floo.navigation(app, url).start()
        // nextStartedActivity takes the intent off the queue, so each call sees only what its own
        // navigation started, or null if nothing was started.
        return shadowOf(app).nextStartedActivity?.data
    }

    @Test
    fun withoutAgreementEveryRouteShowsTheAgreement() {
        resetAppState(agreed = false)
        assertEquals(Routes.home("agreement"), open(Routes.home("community")).toString())
    }

    @Test
    fun guestsOpenCommunityButOtherRoutesAskToSignIn() {
        resetAppState()
        assertEquals(Routes.home("community"), open(Routes.home("community")).toString())
        assertEquals(Routes.login, open(Routes.profile("1001")).toString())
    }

    @Test
    fun missingInfoOrTagsOpenTheirScreens() {
        resetAppState()
        // With memberDisabled set, the member check is out of the way, so only the info and tag
        // checks decide the route.
        Globals.memberDisabled.value = true
        signIn()
        assertEquals(Routes.initialUserInfo, open(Routes.newMoment).toString())

        resetAppState()
        Globals.memberDisabled.value = true
        signIn { completeProfile(); hobby_tags = null }
        assertEquals(Routes.initialUserTag, open(Routes.newMoment).toString())
    }

    @Test
    fun nonMemberGoesToMemberDialogAndCompleteMemberGoesThrough() {
        resetAppState()
        val auth = signIn { completeProfile() }
        assertEquals(Routes.memberDialog, open(Routes.newMoment).toString())

        // Opening a card with needCheckVip off skips the member check once.
        GayHubApp.instance.needCheckVip = false
        val profile = Routes.profile(auth.baseInfo.uid)
        assertEquals(profile, open(profile).toString())
        assertEquals(Routes.memberDialog, open(profile).toString())
    }
}
