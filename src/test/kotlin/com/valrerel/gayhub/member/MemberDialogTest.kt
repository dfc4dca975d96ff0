/*
 * Opens MemberDialogActivity the way a member gate does, by navigating to newMoment as a
 * non-member. It checks the three packages and the price texts for each selected package. It then
 * checks a pay attempt that ends in "支付失败" with membership unchanged, and the close by tapping
 * outside. A second test serves an empty package list and checks that GlobalErrorHandler logged no
 * IndexOutOfBounds.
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
import com.valrerel.gayhub.ui.member.MemberDialogActivity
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.backend.registerCore
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** The member dialog the VIP gates open. */
@RunWith(RobolectricTestRunner::class)
class MemberDialogTest {

    @Test
    fun memberDialogOpensFromAGatedActionShowsPackagesAndPayFails() {
        nonMember()
        Floo.navigation(GayHubApp.instance, Routes.newMoment).start()
        val intent: Intent = shadowOf(GayHubApp.instance).nextStartedActivity
        assertEquals(Routes.memberDialog, intent.data.toString())

        // The intent from the navigation is passed in, so the activity is built as the route
        // started it.
        val controller = Robolectric.buildActivity(MemberDialogActivity::class.java, intent).setup()
        val dialog = controller.get()
        val packages = dialog.view<RecyclerView>(R.id.memberPackageRecyclerView)
        waitUntil { packages.adapter!!.itemCount == 3 }
        // Idling the main looper lets the list lay out its rows, so the holder at position 2
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        val third = packages.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("仅16.5元/月", third.findViewById<TextView>(R.id.perMonthPriceText)!!.text.toString())
        assertEquals("￥198", third.findViewById<TextView>(R.id.priceText)!!.text.toString())
        // Before any click the header shows 30.00 per month; clicking positions 1 and 2 then
        // switches the label, price and period.
        assertEquals("(首月特惠)", text(dialog, R.id.tv_moneys))
        assertEquals("30.00/", text(dialog, R.id.tv_money))
        assertEquals("月", text(dialog, R.id.tv_time))

        packages.clickItem(1)
        assertEquals("(人气之选)", text(dialog, R.id.tv_moneys))
        assertEquals("季", text(dialog, R.id.tv_time))
        packages.clickItem(2)
        assertEquals("(最划算)", text(dialog, R.id.tv_moneys))
        assertEquals("198.00/", text(dialog, R.id.tv_money))
        assertEquals("年", text(dialog, R.id.tv_time))

        dialog.view<View>(R.id.payButton).performClick()
        val pay = choosePayMethod(dialog, R.id.alipay)
        // The dialog is paused and stopped while PayActivity is in front, then restarted and
        // resumed after PayActivity is destroyed, and only then is "支付失败" awaited.
        controller.pause().stop()
        val web = pay.get().view<WebView>(R.id.webView)
        // vip_id 3 in the loaded pay URL matches the third package, the one selected last.
        assertEquals("3", Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("vip_id"))
        followLink(web, "return")
        assertTrue(pay.get().isFinishing)
        pay.pause().stop().destroy()
        controller.restart().resume()
        waitUntil { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertStillNonMember()

        // Tapping outside the sheet closes the dialog once its animation ends.
        dialog.view<View>(R.id.background).performClick()
        // The looper clock is advanced instead of sleeping, so the close animation on the main
        // looper can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun noPackageOnOfferLeavesTheDialogWithoutAnError() {
        nonMember()
        val backend = TestBackend.backend
        // Overrides my_vip_card for this test only: no VIP, vip_time 1 and an empty package list;
        // registerCore in finally restores the normal handlers.
        backend.handle("my_vip_card") { mapOf("user" to mapOf("is_vip" to 0, "vip_time" to 1L), "list" to emptyList<Any>()) }
        try {
            Robolectric.buildActivity(MemberDialogActivity::class.java).setup()
            // vip_time 1 reaching Globals shows the answer was handled, and only then is the
            // GlobalErrorHandler log searched.
            waitUntil { Globals.vip.value?.vip_time == 1L }
            assertTrue(ShadowLog.getLogsForTag("GlobalErrorHandler").none { "IndexOutOfBounds" in it.msg })
        } finally {
            registerCore(backend)
        }
    }
}
