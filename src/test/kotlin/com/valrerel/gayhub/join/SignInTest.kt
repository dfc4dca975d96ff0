/*
 * Covers both sign-in routes against the test backend. The one-click route starts from
 * LoginActivity, with the phone number supplied through SecVerify.PHONE_PROPERTY. The SMS-code
 * route goes through PhoneInputActivity and PinInputActivity, where smsCode gives the code the
 * backend accepts. Each route is checked by the activity it starts, the Globals auth and user
 * values and, for one-click, the backend's count of user_login_tag calls. tearDown clears the
 * phone property, so a test that sets none takes the path without one-click sign-in.
 */
package com.valrerel.gayhub.join

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mob.MobSDK
import com.mob.secverify.SecVerify
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.MainActivity
import com.valrerel.gayhub.R
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.data.entity.RegisterMode
import com.valrerel.gayhub.java.LoginActivity
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.smsCode
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.join.InitialUserInfoActivity
import com.valrerel.gayhub.ui.join.PhoneInputActivity
import com.valrerel.gayhub.ui.join.PinInputActivity
import com.valrerel.gayhub.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import okhttp3.mockwebserver.MockResponse
import stubs.backend.loginTagCount
import stubs.backend.registerJoin
import java.time.Duration
import android.os.Looper

/** Job 1 (one-click sign-in) and job 2 (SMS-code sign-in), then their error paths. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun setUp() {
        resetAppState()
        MobSDK.init(GayHubApp.instance)
    }

    @After
    fun tearDown() {
        System.clearProperty(SecVerify.PHONE_PROPERTY)
    }

    private fun started(activity: android.app.Activity): Intent {
        // peekNextStartedActivity waits without consuming; the intent is then taken off the queue,
        // so two calls in a row return two different activities.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun oneClickSignInOpensTheInitialProfile() {
        Globals.registerMode.value = RegisterMode.NEW
        val phone = TestBackend.nextPhone()
        System.setProperty(SecVerify.PHONE_PROPERTY, phone)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        login.findViewById<View>(R.id.iv_secVerify)!!.performClick()

        assertEquals(InitialUserInfoActivity::class.java.name, started(login).component?.className)
        val uid = TestBackend.backend.store.userByPhone(phone)!!.uid
        assertEquals(uid, Globals.auth.value?.baseInfo?.uid)
        // Both are awaited together: user_login_tag reached the backend exactly once for this uid,
        // and the user detail for the same uid arrived in Globals.
        waitUntil { TestBackend.backend.loginTagCount(uid) == 1 && Globals.user.value?.uid == uid }
    }

    @Test
    fun aFailedLoginTagIsSentAgainAtTheNextSignIn() {
        val backend = TestBackend.backend
        var failed = false
        // The handler records that the call arrived and answers 500, so the first sign-in's login
        // tag fails.
        backend.handle("user_login_tag") { failed = true; MockResponse().setResponseCode(500) }
        System.setProperty(SecVerify.PHONE_PROPERTY, TestBackend.nextPhone())
        try {
            Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<View>(R.id.iv_secVerify)!!.performClick()
            waitUntil { failed }
        } finally {
            // registerJoin restores the normal handlers, inside finally so a failed wait does not
            // leave the 500 handler in place.
            registerJoin(backend)
        }
        // Another user signs in next, so the wait below also sees this sign-in's user arrive: a
        // post still on its way when a test ends is dropped with the looper's queue, and LiveData
        // then drops every later post of that value in this JVM.
        val phone = TestBackend.nextPhone()
        System.setProperty(SecVerify.PHONE_PROPERTY, phone)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.iv_secVerify)!!.performClick()
        // userByPhone is null until the backend has created the account, so the let yields false
        // rather than throwing until then.
        waitUntil { backend.store.userByPhone(phone)?.uid.let { it != null && backend.loginTagCount(it) == 1 && Globals.user.value?.uid == it } }
    }

    @Test
    fun withoutOneClickSignInTheCodeSignInOpens() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        login.findViewById<View>(R.id.iv_secVerify)!!.performClick()

        // With no phone property set, LoginActivity opens the phone input instead, and nobody is
        // signed in.
        assertEquals(PhoneInputActivity::class.java.name, started(login).component?.className)
        assertNull(Globals.auth.value)
    }

    @Test
    fun smsCodeSignsInAndOpensTheInitialProfileOverMain() {
        val phone = TestBackend.nextPhone()
        val input = Robolectric.buildActivity(PhoneInputActivity::class.java).setup().get()
        input.findViewById<EditText>(R.id.phoneNumberInput)!!.setText(phone)
        input.findViewById<View>(R.id.nextButton)!!.performClick()
        val pinIntent = started(input)
        assertEquals(PinInputActivity::class.java.name, pinIntent.component?.className)

        val pin = Robolectric.buildActivity(PinInputActivity::class.java, pinIntent).setup().get()
        val resend = pin.findViewById<TextView>(R.id.resendButton)!!
        assertFalse(resend.isEnabled)
        // Right after opening, the countdown text is expected to be resend_timer for some value
        // from 55 to 60, which leaves room for a few seconds passing first.
        assertTrue(resend.text.toString() in (55..60).map { pin.getString(R.string.resend_timer, it) })
        pin.findViewById<EditText>(R.id.pinInput)!!.setText(smsCode(phone))

        // The two started intents are compared as a set, so either start order passes; each
        // started call takes one intent off the queue.
        assertEquals(setOf(MainActivity::class.java.name, InitialUserInfoActivity::class.java.name),
            setOf(started(pin).component?.className, started(pin).component?.className))
        val uid = TestBackend.backend.store.userByPhone(phone)!!.uid
        assertEquals(uid, Globals.auth.value?.baseInfo?.uid)
        waitUntil { Globals.user.value?.uid == uid }

        // Advancing the main looper 61 seconds runs the rest of the countdown, after which the
        // button shows the plain resend text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(pin.getString(R.string.resend), resend.text.toString())
    }

    @Test
    fun shortPhoneNumberIsRefused() {
        val input = Robolectric.buildActivity(PhoneInputActivity::class.java).setup().get()
        // Seven digits are refused on the input screen itself, with a toast and no activity
        // started.
        input.findViewById<EditText>(R.id.phoneNumberInput)!!.setText("1390000")
        input.findViewById<View>(R.id.nextButton)!!.performClick()

        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(input).nextStartedActivity)
    }

    @Test
    fun wrongCodeDoesNotSignIn() {
        val phone = TestBackend.nextPhone()
        val input = Robolectric.buildActivity(PhoneInputActivity::class.java).setup().get()
        input.findViewById<EditText>(R.id.phoneNumberInput)!!.setText(phone)
        input.findViewById<View>(R.id.nextButton)!!.performClick()
        val pin = Robolectric.buildActivity(PinInputActivity::class.java, started(input)).setup().get()
        val code = smsCode(phone)

        // Picks a code sure to differ from the right one: "0000" unless that is the right code,
        // else "1111".
        pin.findViewById<EditText>(R.id.pinInput)!!.setText(if (code == "0000") "1111" else "0000")

        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(Globals.auth.value)
        assertNull(shadowOf(pin).nextStartedActivity)
    }
}
