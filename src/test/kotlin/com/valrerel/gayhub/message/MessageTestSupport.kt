package com.valrerel.gayhub.message

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.api.BasicCallback
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.data.entity.Authorization
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Signs the user into the IM service on this device, as the app's IM sign-in does on a change of
 * Globals.auth (the IM id and the uid as its password).
 */
fun imSignIn(auth: Authorization) {
    val app = GayHubApp.instance
    JMessageClient.init(app)
    JPushInterface.init(app)
    JMessageClient.logout()
    val done = CountDownLatch(1)
    var code = -1
    JMessageClient.login(auth.imInfo!!.im_id!!, auth.baseInfo.uid, object : BasicCallback() {
        override fun gotResult(status: Int, desc: String?) {
            code = status
            done.countDown()
        }
    })
    check(done.await(5, TimeUnit.SECONDS) && code == 0) { "IM sign-in failed: $code" }
}

/** A call to the backend from another user's own phone (with that user's token). */
fun callAs(auth: Authorization, endpoint: String, vararg params: Pair<String, String>) {
    val url = okhttp3.HttpUrl.get(TestBackend.backend.baseUrl + endpoint).newBuilder()
        .addQueryParameter("token", auth.baseInfo.token)
        .apply { params.forEach { addQueryParameter(it.first, it.second) } }
        .build()
    OkHttpClient().newCall(Request.Builder().url(url).post(RequestBody.create(null, ByteArray(0))).build())
        .execute().use { check(it.isSuccessful) }
}

/** What a row shows: its visible texts, and "…" for a visible progress spinner. */
fun describe(view: View): List<String> {
    if (view.visibility != View.VISIBLE) return emptyList()
    return when (view) {
        is Button -> emptyList()
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotEmpty() })
        is ProgressBar -> listOf("…")
        is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** The first view under root (itself included) that matches. */
fun find(root: View, predicate: (View) -> Boolean): View? {
    if (predicate(root)) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), predicate)?.let { return it }
    return null
}

/**
 * After a test: lets Globals' last answers (posted to the main thread) arrive before the next test,
 * closes the screens it opened and signs out of the IM service.
 */
fun finish(opened: List<ActivityController<*>> = emptyList()) {
    Thread.sleep(500)
    shadowOf(Looper.getMainLooper()).idle()
    opened.forEach { runCatching { it.pause().stop().destroy() } }
    JMessageClient.logout()
}
