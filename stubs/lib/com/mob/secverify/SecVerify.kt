// Stand-in for Mob SecVerify (com.mob.secverify.SecVerify), the carriers' one-click sign-in, a
// service not reachable here. The JVM system property gayhub.secverify.phone names this machine's
// phone number, as a SIM card would: only when it is set is one-click sign-in supported, and
// verify() then answers with a token naming that number ("secverify:<phone>"), which the backend
// resolves. Without it, preVerify() and verify() report a VerifyException, so the app falls back to
// its SMS sign-in. No auth page is drawn: verify() reports the page opened, the login button
// clicked and the token, as a user accepting the page at once would. Callbacks come on the main
// thread.
package com.mob.secverify

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mob.secverify.common.exception.VerifyException
import com.mob.secverify.datatype.LandUiSettings
import com.mob.secverify.datatype.UiSettings
import com.mob.secverify.datatype.VerifyResult
import java.util.UUID

object SecVerify {
    const val PHONE_PROPERTY = "gayhub.secverify.phone"

    /** Codes of the page callback and of the errors. */
    private const val CODE_PAGE_OPENED = 6119140
    private const val CODE_UNSUPPORTED = 6119004

    private val mainHandler = Handler(Looper.getMainLooper())
    private var autoFinish = true
    private var debug = false
    private var pageEvents: OAuthPageEventCallback.OAuthPageEventResultCallback? = null
    private var pageOpen = false

    private fun phone(): String? = System.getProperty(PHONE_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }

    /** The stand-in draws no auth page, so its look is not kept. */
    fun setUiSettings(settings: UiSettings) {}

    /** The stand-in draws no auth page, so its look is not kept. */
    fun setLandUiSettings(settings: LandUiSettings) {}

    /** Whether the auth page closes by itself once the token is given. */
    fun autoFinishOAuthPage(autoFinish: Boolean) {
        this.autoFinish = autoFinish
    }

    fun isVerifySupport(): Boolean = phone() != null

    fun OtherOAuthPageCallBack(callback: OAuthPageEventCallback) {
        val events = OAuthPageEventCallback.OAuthPageEventResultCallback()
        callback.initCallback(events)
        pageEvents = events
    }

    /** Answers at once: there is no carrier to wait for. */
    fun setTimeOut(timeout: Int) {}

    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }

    fun preVerify(callback: PreVerifyCallback) {
        val supported = isVerifySupport()
        mainHandler.post {
            if (supported) callback.onComplete(null) else callback.onFailure(unsupported())
        }
    }

    fun verify(pageCallback: PageCallback, tokenCallback: GetTokenCallback) {
        val phone = phone()
        mainHandler.post {
            if (phone == null) {
                tokenCallback.onFailure(unsupported())
                return@post
            }
            pageOpen = true
            pageCallback.pageCallback(CODE_PAGE_OPENED, "auth page opened")
            pageEvents?.pageOpened?.handle()
            pageEvents?.loginBtnClicked?.handle()
            val result = VerifyResult(UUID.randomUUID().toString(), "secverify:$phone", "secverify")
            if (debug) Log.d("SecVerify", "token ${result.token}")
            tokenCallback.onComplete(result)
            if (autoFinish) finishOAuthPage()
        }
    }

    fun finishOAuthPage() {
        if (!pageOpen) return
        pageOpen = false
        pageEvents?.pageClosed?.handle()
    }

    private fun unsupported() =
        VerifyException(CODE_UNSUPPORTED, "one-click sign-in is not supported here (no $PHONE_PROPERTY)")
}
