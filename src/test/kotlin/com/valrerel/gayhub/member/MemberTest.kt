/*
 * Checks MemberActivity for a non-member and for a member the test makes by writing is_vip and
 * vip_time into the signed-in user. It then follows a WeChat purchase that only reaches the wallet
 * link and ends in "支付失败". MemberActivity and PayActivity are driven by their controllers. The
 * member page is stopped while paying and resumed afterwards, when the result toast is awaited.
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

/** The member page and buying membership (never paid here). */
@RunWith(RobolectricTestRunner::class)
class MemberTest {

    @Test
    fun memberPageShowsPackagesPrivilegesAndANonMember() {
        nonMember()
        val activity = Robolectric.buildActivity(MemberActivity::class.java).setup().get()
        val packages = activity.view<RecyclerView>(R.id.memberPackageRecyclerView)
        val privileges = activity.view<RecyclerView>(R.id.memberPrivilegeRecyclerView)
        // Both lists are filled from the backend after setup, so they are awaited at three
        // packages and four privileges.
        waitUntil { packages.adapter!!.itemCount == 3 && privileges.adapter!!.itemCount == 4 }

        assertEquals(Globals.user.value!!.nickname, text(activity, R.id.usernameText))
        assertEquals("还未开通会员", text(activity, R.id.memberExpireTimeText))
        assertEquals("立即开通", text(activity, R.id.cardPayButton))
        // The cards have a priceText too: the page's own one sits beside payButton.
        val price = (activity.view<View>(R.id.payButton).parent as ViewGroup).findViewById<TextView>(R.id.priceText)!!
        // The first package is selected at start, so the page's price reads ￥30, matching the
        // lowest price.
        assertEquals("￥30", price.text.toString())
        assertEquals("最低30元", text(activity, R.id.lowestPriceText))
        // Idling lays out the privilege rows so the holder at position 0 exists.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("无限浏览", (privileges.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.privilegeNameText))!!.text.toString())

        packages.clickItem(1)
        assertEquals("￥78", price.text.toString())
        // The clicked card's selected state is awaited because it appears only after the row is
        // rebound; the first card's inner card view must then be unselected.
        waitUntil { packages.findViewHolderForAdapterPosition(1)?.itemView?.isSelected == true }
        assertFalse(packages.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.card)!!.isSelected)

        activity.view<View>(R.id.contactCustomerServiceButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aMemberSetUpByTheTestSeesTheExpiryDateAndInUse() {
        resetAppState()
        // Thirty days ahead, in seconds; it is multiplied by 1000 below to build the Date for the
        // expected expiry text.
        val expiry = System.currentTimeMillis() / 1000 + 30 * 24 * 3600
        // Test code only: the server never grants membership itself.
        signIn { completeProfile(); is_vip = 1; vip_time = expiry }
        val activity = Robolectric.buildActivity(MemberActivity::class.java).setup().get()
        waitUntil { activity.view<RecyclerView>(R.id.memberPackageRecyclerView).adapter!!.itemCount == 3 }

        val date = SimpleDateFormat("yyyy-MM-dd").format(Date(expiry * 1000))
        assertEquals("${date}到期", text(activity, R.id.memberExpireTimeText))
        assertEquals("使用中", text(activity, R.id.cardPayButton))
        assertFalse(activity.view<View>(R.id.cardPayButton).isEnabled)
        assertEquals("立即续费", text(activity, R.id.payButton))
    }

    @Test
    fun buyingEndsInPayFailedAndTheUserStaysANonMember() {
        nonMember()
        val member = Robolectric.buildActivity(MemberActivity::class.java).setup()
        val activity = member.get()
        waitUntil { activity.view<RecyclerView>(R.id.memberPrivilegeRecyclerView).adapter!!.itemCount == 4 }

        activity.view<View>(R.id.payButton).performClick()
        val pay = choosePayMethod(activity, R.id.wechat)
        member.pause().stop()
        val web = pay.get().view<WebView>(R.id.webView)
        val loaded = Uri.parse(shadowOf(web).lastLoadedUrl)
        // The query is stripped to compare the path with the backend's buy_vip URL. The checks
        // then expect vip_id 1, the preselected first package, and pay_code wx for the WeChat
        // choice.
        assertEquals(TestBackend.backend.baseUrl + "buy_vip", loaded.buildUpon().clearQuery().build().toString())
        assertEquals("1", loaded.getQueryParameter("vip_id"))
        assertEquals("wx", loaded.getQueryParameter("pay_code"))

        // The wallet link goes to the system; then the user taps "支付完成".
        followLink(web, "wallet")
        // The wallet link starts an activity with a weixin URI instead of loading in the WebView,
        // and payFinishButton becomes visible.
        assertEquals("weixin", shadowOf(pay.get()).nextStartedActivity.data!!.scheme)
        val finished = pay.get().view<View>(R.id.payFinishButton)
        assertEquals(View.VISIBLE, finished.visibility)
        finished.performClick()
        assertTrue(pay.get().isFinishing)
        pay.pause().stop().destroy()
        // Resuming the member page after PayActivity is destroyed is when the failed payment is
        // reported; the page itself stays open.
        member.restart().resume()

        waitUntil { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertFalse(activity.isFinishing)
        assertStillNonMember()
    }
}
