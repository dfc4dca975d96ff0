/*
 * Checks how error answers travel through the app. A call is mapped through ApiResponseMapper, and
 * the resulting ApiResponseException goes to GlobalErrorHandler. The tests then watch the toast
 * text or the Globals auth, user and vip values. The two sign-out tests sign in first, so there is
 * a session to lose.
 */
package com.valrerel.gayhub

import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.ApiResponse
import com.valrerel.gayhub.exception.ApiResponseException
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.GlobalErrorHandler
import com.valrerel.gayhub.tool.Globals
import io.reactivex.exceptions.UndeliverableException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Error answers: ApiResponseMapper turns them into errors, GlobalErrorHandler shows or signs out. */
@RunWith(RobolectricTestRunner::class)
class ErrorHandlingTest {

    @Test
    fun errorAnswerBecomesApiResponseExceptionAndAToast() {
        resetAppState()
        // test() subscribes at once and awaitDone waits up to five seconds; single() fails the
        // test unless exactly one error was recorded, so a successful answer also fails here.
        val error = Repository.restApi.user_detail("no-such-user").map(ApiResponseMapper())
            .test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).errors().single()
        assertTrue(error is ApiResponseException)
        GlobalErrorHandler.accept(error)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun invalidTokenSignsOut() {
        resetAppState()
        signIn()
        // Clearing the backend's tokens under its store lock makes the token signIn just obtained
        // unknown to the server, so the next call that needs it is refused.
        synchronized(TestBackend.backend.store) { TestBackend.backend.store.tokens.clear() }
        // No onError: the error reaches the handler GayHubApp installed in RxJavaPlugins.
        Repository.restApi.my_vip_card().map(ApiResponseMapper()).subscribe()
        waitUntil { Globals.auth.value == null }
        assertNull(Globals.user.value)
        assertNull(Globals.vip.value)
    }

    @Test
    fun undeliverableInvalidTokenSignsOutToo() {
        resetAppState()
        signIn()
        // Wrapping the exception in UndeliverableException checks that the handler looks inside
        // it: the same sign-out and a toast with the inner message are expected as for an
        // unwrapped one.
        GlobalErrorHandler.accept(UndeliverableException(ApiResponseException(ApiResponse(-1009, "登录已失效", null))))
        waitUntil { Globals.auth.value == null }
        assertEquals("登录已失效", ShadowToast.getTextOfLatestToast())
    }
}
