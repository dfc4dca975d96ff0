/*
 * Shared helpers for the member tests: view lookups that fail fast on a missing id, RecyclerView
 * taps and dialog clicks that idle the main looper around the click, a walk from the pay-method
 * dialog into a PayActivity, following a served page's link through the WebView's client, and
 * setting up and checking a signed-in non-member against TestBackend's store. Each step that posts
 * work to the main thread is followed by an idle, so later assertions see its effect.
 */
package com.valrerel.gayhub.member

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.completeProfile
import com.valrerel.gayhub.resetAppState
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.member.MemberActivity
import com.valrerel.gayhub.ui.member.PayActivity
import com.valrerel.gayhub.ui.member.PayMethodDialog
import com.valrerel.gayhub.waitUntil
import me.drakeet.floo.Floo
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

// Helpers shared by the member tests.

internal fun <T : View> AppCompatActivity.view(id: Int): T = findViewById<T>(id)!!

/**
 * Reads the view's current text as a String, and throws through view's !! when the id is not in
 * the layout.
 */
internal fun text(activity: AppCompatActivity, id: Int) = activity.view<TextView>(id).text.toString()

internal fun RecyclerView.clickItem(position: Int) {
    // Scrolling first makes the adapter bind a holder for an off-screen position, and the idle
    // lets that layout pass run, so findViewHolderForAdapterPosition does not answer null.
    scrollToPosition(position)
    shadowOf(Looper.getMainLooper()).idle()
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picks a method in the PayMethodDialog and answers the PayActivity that the pay route opens. */
internal fun choosePayMethod(from: AppCompatActivity, method: Int): ActivityController<PayActivity> {
    shadowOf(Looper.getMainLooper()).idle()
    // single() fails unless exactly one PayMethodDialog is attached, so a missing dialog or a
    // repeated one breaks the test here.
    val dialog = from.supportFragmentManager.fragments.filterIsInstance<PayMethodDialog>().single()
    dialog.requireView().findViewById<View>(method)!!.performClick()
    val intent = shadowOf(from).nextStartedActivity
    // Only the part before the query is compared, so the route matches whatever parameters the
    // dialog adds.
    assertEquals(Routes.pay, intent.data.toString().substringBefore("?"))
    return Robolectric.buildActivity(PayActivity::class.java, intent).setup()
}

/**
 * A minimal main-frame GET request with a gesture, handed to shouldOverrideUrlLoading as if the
 * link had been tapped.
 */
internal fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Fetches the page the WebView shows and follows its link with the given id, as a tap would. */
internal fun followLink(web: WebView, id: String) {
    val page = OkHttpClient().newCall(Request.Builder().url(shadowOf(web).lastLoadedUrl).build())
        .execute().body()!!.string()
    assertTrue(page, page.contains("不收款"))
    // The href comes from the raw HTML, so each escaped &amp; is turned back into & before the URL
    // is handed on.
    val href = Regex("id=\"$id\" href=\"([^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
    assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request(href)))
}

internal fun nonMember() {
    resetAppState()
    signIn { completeProfile() }
}

internal fun assertStillNonMember() {
    assertFalse(Globals.vip.value!!.isVip)
    val uid = Globals.auth.value!!.baseInfo.uid
    // The store is read under its lock, as the other tests do, and the user's is_vip must still be
    // 0.
    synchronized(TestBackend.backend.store) { assertEquals(0, TestBackend.backend.store.users.getValue(uid).is_vip) }
}
