/*
 * Runs the membership purchase screen. It binds the shared user and membership status from Globals
 * and loads membership packages and server config over REST. It then starts payment by navigating
 * to a routed pay page. The membership-card request fills the package list and price, and the
 * config request sets payMethods and the privilege list; both deliver on the main thread and are
 * disposed on destroy. When the pay page returns a Boolean, the card info is fetched again, and a
 * changed vip_time counts as a successful payment.
 */
package com.valrerel.gayhub.ui.member

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.MemberPackage
import com.valrerel.gayhub.data.entity.Privilege
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import app.util.SpaceItemDecoration
import com.valrerel.gayhub.tool.extension.subscribeOnSuccess
import com.valrerel.gayhub.tool.format
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.util.Date
import kotlinx.android.synthetic.main.activity_member.*
import me.drakeet.floo.Floo
import me.drakeet.floo.StackCallback
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.toast

/**
 * Implements StackCallback so results from the routed pay page arrive in onReceivedResult, and
 * names the stack key for this screen.
 */
class MemberActivity : BackableActivity(), StackCallback {

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_member)

        contactCustomerServiceButton.setOnClickListener {
            // The dialog's one action copies the same contact id shown in its message as plain
            // text; if the clipboard service is unavailable, the safe call skips the copy without
            // notice.
            alert(Appcompat, "QQ：123456789") {
                positiveButton("复制") {
                    ContextCompat.getSystemService(this@MemberActivity, ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("QQ", "123456789"))
                }
            }.show()
        }

        // Runs on every change to the shared user; a null user leaves the previous avatar and name
        // on screen.
        Globals.user.observe(this) {
            if (it != null) {
                val request = Glide.with(avatarImage).load(it.header_url)
                request.placeholder(R.drawable.ic_default_avatar)
                request.into(avatarImage)
                usernameText.text = it.nickname
            }
        }

        // A null status and a non-member status both reset the screen to the purchase state.
        // vip_time is in seconds, so it is multiplied by 1000 for Date: 1700000000 becomes
        // 1700000000000 ms. A missing vip_time gives epoch 0.
        Globals.vip.observe(this) {
            if (it != null && it.isVip) {
                memberExpireTimeText.text = "${Date((it.vip_time ?: 0L) * 1000).format("yyyy-MM-dd")}到期"
                cardPayButton.isEnabled = false
                cardPayButton.text = "使用中"
                payButton.text = "立即续费"
                lowestPriceText.visibility = View.GONE
            } else {
                memberExpireTimeText.text = "还未开通会员"
                cardPayButton.isEnabled = true
                cardPayButton.text = "立即开通"
                payButton.text = "立即支付"
                lowestPriceText.visibility = View.VISIBLE
            }
        }

        val privilegeAdapter = PrivilegeAdapter()
        memberPrivilegeRecyclerView.adapter = privilegeAdapter

        // Converts 16 dp to pixels with the system density; at density 3.0 this is 48 px between
        // package items.
        memberPackageRecyclerView.addItemDecoration(
            SpaceItemDecoration((16 * Resources.getSystem().displayMetrics.density).toInt())
        )
        // The callback gets the package the user picks and shows its price. The lateinit field is
        // assigned here, before pay can read it.
        memberPackageAdapter = MemberPackageAdapter {
            priceText.text = "￥${it.price.format()}"
        }
        memberPackageRecyclerView.adapter = memberPackageAdapter

        Repository.restApi.my_vip_card()
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeOnSuccess {
                // Writing the shared status also re-runs the vip observer above.
                Globals.vip.value = it.user
                // Missing prices become zero. Only index 0 is flagged, so the first package starts
                // selected and its price is shown.
                val memberPackages = it.list.mapIndexed { i, v ->
                    MemberPackage(
                        v.vip_card_id,
                        "${v.exp_time}个月",
                        v.vip_money ?: BigDecimal.ZERO,
                        v.app_money ?: BigDecimal.ZERO,
                        i == 0
                    )
                }
                if (memberPackages.isNotEmpty()) {
                    memberPackageAdapter.submitList(memberPackages)
                    priceText.text = "￥${memberPackages.first().price.format()}"
                    // The lowest-price hint is written only when a user is already loaded.
                    if (Globals.user.value != null) {
                        lowestPriceText.text = "最低${memberPackages.first().price.format()}元"
                    }
                }
            }

        Repository.restApi.system_config()
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribeOnSuccess {
                // Each value is a comma-separated list of entries, each split on a full-width
                // colon: "a：b,c：d" gives [[a, b], [c, d]]. Configs with a null value or name are
                // skipped.
                it.configs?.forEach {
                    val value = it.value ?: return@forEach
                    val lines =
                        value.split(",").map { it.split("：") }
                    when (it.name ?: return@forEach) {
                        "type" -> {
                            // Only the first part of each entry is read, and unrecognised codes
                            // map to UNKNOWN rather than being dropped.
                            payMethods = lines.map {
                                when (it.first()) {
                                    "alipay" -> PayMethod.ALIPAY
                                    "wx" -> PayMethod.WECHAT
                                    else -> PayMethod.UNKNOWN
                                }
                            }
                        }
                        "equity_list" -> {
                            // Entries that do not split into exactly two parts are left out.
                            privilegeAdapter.submitList(
                                lines.filter { it.size == 2 }.map { Privilege(it[0], it[1]) })
                        }
                        else -> {
                            // 不做任何处理
                        }
                    }
                }
            }

        // Does nothing until a "type" config has set payMethods. With exactly one method it pays
        // at once; otherwise a dialog lets the user choose.
        payButton.setOnClickListener {
            payMethods?.let {
                if (it.size != 1) {
                    PayMethodDialog {
                        pay(it)
                    }.show(supportFragmentManager, null)
                } else {
                    pay(it.first())
                }
            }
        }
        // Follows the same flow as payButton.
        cardPayButton.setOnClickListener {
            payMethods?.let {
                if (it.size != 1) {
                    PayMethodDialog {
                        pay(it)
                    }.show(supportFragmentManager, null)
                } else {
                    pay(it.first())
                }
            }
        }
    }

    /**
     * Returns without action when no package is selected or no token is stored. A system property
     * can replace the base URL.
     */
    private fun pay(payMethod: PayMethod) {
        val mp = memberPackageAdapter.selectedItem ?: return
        val token = Globals.auth.value?.baseInfo?.token ?: return
        val url =
            "${System.getProperty("gayhub.api") ?: "https://api.example/v1/"}buy_vip?projectId=2&token=${token}&vip_id=${mp.id}&pay_code=${payMethod.code}"
        Floo.navigation(this, Routes.pay(url))
            .start()
    }

    private lateinit var memberPackageAdapter: MemberPackageAdapter
    /**
     * Stays null until system_config delivers a "type" entry.
     */
    private var payMethods: List<PayMethod>? = null

    @SuppressLint("CheckResult")
    override fun onReceivedResult(result: Any?) {
        // Any Boolean result triggers a refresh, whatever its value. An unchanged vip_time against
        // the cached status means failure; a missing cached status counts as success.
        if (result is Boolean) {
            Repository.restApi.my_vip_card()
                .map(ApiResponseMapper())
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribeOnSuccess {
                    val vip = Globals.vip.value
                    if (vip != null && vip.vip_time == it.user.vip_time) {
                        toast("支付失败")
                    } else {
                        toast("支付成功")
                        Globals.vip.value = it.user
                        finish()
                    }
                }
        }
    }

    /**
     * The stack uses this key to find this screen, so the pay page's result is delivered here.
     */
    override fun indexKeyForStackTarget(): String? {
        return "floo://gayhub.com/member"
    }

}
