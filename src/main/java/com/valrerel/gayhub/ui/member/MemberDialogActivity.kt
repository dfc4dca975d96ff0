/*
 * Shows a slide-up membership purchase panel over a fading background. It loads membership
 * packages from the REST API into a card list, marks the card with the lowest per-month price, and
 * loads the allowed payment methods from system config. Tapping pay either opens a method chooser
 * or pays directly, then routes to a payment page with the selected package. When that page
 * returns a Boolean, the membership is fetched again, and a changed vip_time counts as success.
 * Card selections arrive as EventBus messages and refresh the price summary through InitBtn.
 */
package com.valrerel.gayhub.ui.member

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.inSpans
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DefaultItemAnimator

import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.MemberPackage
import com.valrerel.gayhub.data.entity.MyVipInfo
import com.valrerel.gayhub.java.MessageWrap
import com.valrerel.gayhub.java.SPUtil
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.android.schedulers.AndroidSchedulers

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_member_dialog.*

import me.drakeet.floo.Floo
import me.drakeet.floo.StackCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MemberDialogActivity : AppCompatActivity(), StackCallback {
    /**
     * Set in onCreate before either request is subscribed, so the success callbacks and pay can
     * rely on it being initialized.
     */
    private lateinit var memberPackageAdapter: VipCardAdapter
    /**
     * Stays null until system_config succeeds, and while it is null the pay button does nothing.
     */
    var payMethods: List<PayMethod>? = null
    /**
     * Packages kept after the app_name filter, in the same order as the cards, so a card index
     * maps to the same entry here.
     */
    private var viplist: List<MyVipInfo.Vip>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_dialog)
        // Registered here and unregistered in onDestroy, so onGetMessage only receives messages
        // while the activity exists.
        EventBus.getDefault().register(this)
        // Lets the layout extend behind the status and navigation bars so the dimmed background
        // can cover the whole screen.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        dialog.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Removing the listener first makes the entry animation run only once, on the
                // first layout, when the decor height is known.
                v.removeOnLayoutChangeListener(this)
                // Starts the panel one full screen height down, so animating translationY to 0
                // slides it up into place.
                dialog.translationY = window.decorView.height.toFloat()
                dialog.animate().translationY(0f).setDuration(300).start()
                background.animate().alpha(1f).setDuration(300).start()
            }
        })

        background.setOnClickListener { finish() }
        // The adapter is created inline and stored in the lateinit field in the same step, so
        // later code reaches the same instance.
        memberPackageRecyclerView.adapter = VipCardAdapter().also { memberPackageAdapter = it }
        (memberPackageRecyclerView.itemAnimator as DefaultItemAnimator).supportsChangeAnimations =
            false
        val mTypeface = Typeface.createFromAsset(assets, "youshe.ttf")
        tv_vip_title.typeface = mTypeface
        //获取会员配置
        Repository.restApi.my_vip_card()
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy(onSuccess = {
                Globals.vip.value=it.user
                viplist = it.list.filter { it.app_name?.contains("com.gayhub") == true }
                val packages =
                    viplist!!.mapIndexed { index, item ->
                        MemberPackage(
                            id = item.vip_card_id,
                            duration = when (item.exp_time) {
                                // Branch order matters: exp_time 120 or more gives the lifetime
                                // label, then exact multiples of 12 show years (24 gives 2 with a
                                // smaller year suffix), and others such as 18 or 3 show months.
                                null -> item.level_name ?: ""
                                in 120..Int.MAX_VALUE -> "终身"
                                in 12..Int.MAX_VALUE step 12 -> SpannableStringBuilder((item.exp_time / 12).toString())
                                    .inSpans(RelativeSizeSpan(0.428f)) {
                                        append("年")
                                    }
                                else -> SpannableStringBuilder(item.exp_time.toString())
                                    .inSpans(RelativeSizeSpan(0.428f)) {
                                        append("个月")
                                    }
                            },
                            price = item.vip_money ?: BigDecimal.ZERO,
                            perMonthPrice = (item.vip_money
                                ?: BigDecimal.ZERO).divide(
                                BigDecimal(item.exp_time ?: 1), 2, RoundingMode.HALF_EVEN
                            ),
                            selected = index == 0,
                            topText = item.remark
                        )
                    }
                packages.minByOrNull { it.perMonthPrice }?.apply {
                    // perMonthPrice is vip_money divided by exp_time at 2 decimals, half-even, so
                    // 120 over 12 gives 10.00. On a tie, minByOrNull picks the first card, and
                    // with no cards nothing is marked.
                    theCheapest = true
                }
                if (packages.isNotEmpty())
                    memberPackageAdapter.submitList(packages)
                viplist!!.firstOrNull()?.let { InitBtn(it) }
            })

        // Runs alongside the membership request, so payMethods may still be null when the cards
        // appear.
        Repository.restApi.system_config()
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribeBy(onSuccess = {
                it.configs?.forEach {
                    // Each config value is split on commas and then on the full-width colon, and
                    // the first piece of each entry is the method key.
                    it.value?.split(",")?.map { it.split("：") }?.run {
                        // Only the config named type is used, and any other config name is
                        // ignored.
                        when(it.name) {
                            "type" -> {
                                payMethods = map {
                                    // An unrecognized key still adds an entry as UNKNOWN, so it
                                    // counts toward the size check in onClickPay.
                                    when (it.first()) {
                                        "alipay" -> PayMethod.ALIPAY
                                        "wx" -> PayMethod.WECHAT
                                        else -> PayMethod.UNKNOWN
                                    }
                                }
                            }
                        }
                    }
                }
            })

        val onClickPay: () -> Unit = {
            payMethods?.let { it ->
                if (it.size != 1) {
                    // The chooser is shown for any size other than one, including an empty list.
                    PayMethodDialog {
                        pay(it)
                    }.show(supportFragmentManager, null)
                }
                else {
                    // With exactly one method known, the chooser is skipped and that method is
                    // paid directly.
                    pay(it.first())
                }
            }
        }
        payButton.setOnClickListener { onClickPay() }



        // Four avatar views each load an image URL stored under keys vip1 to vip4, with the
        // default avatar as a placeholder.
        val img1 = findViewById<ImageView>(R.id.iv_himg1)
        val himg1: String = SPUtil.getString("vip1")
        Glide.with(img1).load(himg1).placeholder(R.drawable.ic_default_avatar).into(img1)
        val img2 = findViewById<ImageView>(R.id.iv_himg2)
        val himg2: String = SPUtil.getString("vip2")
        Glide.with(img2).load(himg2).placeholder(R.drawable.ic_default_avatar).into(img2)

        val img3 = findViewById<ImageView>(R.id.iv_himg3)
        val himg3: String = SPUtil.getString("vip3")
        Glide.with(img3).load(himg3).placeholder(R.drawable.ic_default_avatar).into(img3)

        val img4 = findViewById<ImageView>(R.id.iv_himg4)
        val himg4: String = SPUtil.getString("vip4")
        Glide.with(img4).load(himg4).placeholder(R.drawable.ic_default_avatar).into(img4)
    }

    fun pay(payMethod: PayMethod) {
        // Does nothing unless a card is selected and a login token is present.
        memberPackageAdapter.getSelectedItem()?.let { selectedItem ->
            (Globals.auth.value)?.baseInfo?.token?.let { token ->
                val url =
                    "${System.getProperty("gayhub.api") ?: "https://vip-pay.example/v1/"}buy_vip?projectId=2&token=$token&vip_id=${selectedItem.id}&pay_code=${payMethod.code}&platform=vivo&devides=${Build.MODEL}"
                // Opens the payment page, and its result comes back through onReceivedResult.
                Floo.navigation(this, Routes.pay(url)).start()
            }
        }
    }

    /**
     * Only a Boolean result triggers a check, and its value is not read. Success is decided by
     * comparing vip_time before and after.
     */
    override fun onReceivedResult(result: Any?) {
        if (result is Boolean) {
            Repository.restApi.my_vip_card()
                .map(ApiResponseMapper())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribeBy(onSuccess = {
                    val value = Globals.vip.value
                    if (value != null && value.vip_time == it.user?.vip_time) {
                        // An unchanged vip_time means the purchase did not take effect.
                        Toast.makeText(this@MemberDialogActivity, "支付失败", Toast.LENGTH_SHORT).show()
                    } else {
                        // Reached when vip_time changed, and also whenever no membership was
                        // cached before, since a null cached value skips the comparison.
                        Toast.makeText(this@MemberDialogActivity, "支付成功", Toast.LENGTH_SHORT).show()
                        Globals.vip.value=it.user
                        finish()
                    }
                })
        }
    }

    //接收页面信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(messageWrap: MessageWrap) {
        // The message is an index into viplist, which holds the same filtered packages as the list.
        val item = viplist?.get(messageWrap.message.toInt())
        if (item != null) {
            // Updates the summary price for the package whose card was selected.
            InitBtn(item)
        }
    }

    /**
     * For 12 or more months it divides vip_money by whole years, so 24 months at 300 shows 150.00
     * per year. Three and six months show app_money unchanged. Other lengths divide app_money by
     * months, so 1 month at 30 shows 30.00.
     */
    private fun InitBtn(get: MyVipInfo.Vip) {
        findViewById<TextView>(R.id.tv_moneys).text = "(" + get.remark + ')'
        val df = DecimalFormat("0.00")
        if (get.exp_time!! >= 12) {
            val monery = get.vip_money!!.toDouble()
            // Integer division, so 18 months counts as one year.
            val num = get.exp_time!! / 12
            val amount = monery / num
            findViewById<TextView>(R.id.tv_money).text = df.format(amount).toString() + "/"
            findViewById<TextView>(R.id.tv_time).text = "年"
            return
        } else if (get.exp_time!! == 3) {
            findViewById<TextView>(R.id.tv_money).text = get.app_money.toString() + "/"
            findViewById<TextView>(R.id.tv_time).text = "季"
            return
        } else if (get.exp_time!! == 6) {
            findViewById<TextView>(R.id.tv_money).text = get.app_money.toString() + "/"
            findViewById<TextView>(R.id.tv_time).text = "半年"
            return
        } else {
            val monery = get.app_money!!.toDouble()
            val num = get.exp_time!!
            val amount = monery / num
            findViewById<TextView>(R.id.tv_money).text = df.format(amount).toString() + "/"
            findViewById<TextView>(R.id.tv_time).text = "月"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun finish() {
        // Reverses the entry animation, sliding the panel down by the screen height.
        dialog.animate().translationY(window.decorView.height.toFloat()).setDuration(300).start()
        // super.finish runs only when the fade ends, so the exit animation is visible before the
        // activity closes. This applies to background taps and to a successful payment alike.
        background.animate().alpha(0f).setDuration(300).withEndAction { super.finish() }.start()
    }

    /**
     * Returns the key this activity uses as a Floo stack target, and onReceivedResult is its
     * result callback.
     */
    override fun indexKeyForStackTarget() = "floo://gayhub.com/member"
}
