/*
 * Shows a payment page in a WebView, loading the URL taken from the "url" query parameter of the
 * launching intent's data. The WebView's page progress drives the loading bar, which is hidden
 * once a page finishes. Links with the WeChat or Alipay app schemes are handed to an outside app,
 * and any URL containing "return_pay" ends the flow. The back key, the toolbar arrow, the finish
 * button and the return page all go through onBackPressed, which sends the user to the member
 * route.
 */
package com.valrerel.gayhub.ui.member

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.valrerel.gayhub.R
import com.valrerel.gayhub.tool.extension.lightStatusBar
import kotlinx.android.synthetic.main.activity_pay.*
import me.drakeet.floo.Floo
import org.jetbrains.anko.browse

class PayActivity : AppCompatActivity() {

    /**
     * Does not call super, so the back key does not simply finish; it starts the Floo member route
     * from the stack with result true.
     */
    override fun onBackPressed() {
        Floo.stack(this).target("floo://gayhub.com/member").result(true).start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lightStatusBar = true

        setContentView(R.layout.activity_pay)

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            // show back button
            setDisplayHomeAsUpEnabled(true)
            // show title
            setDisplayShowTitleEnabled(true)
        }
        // The toolbar arrow uses the same route as the back key, so both exits give the same
        // result.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // 支付完成按钮点击事件
        payFinishButton.setOnClickListener { onBackPressed() }

        // 显示页面加载进度
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress is 0 to 100 from the WebView, set straight on the bar.
                findViewById<ProgressBar>(R.id.loading).progress = newProgress
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url?.toString()

                // These app schemes can't be loaded by the WebView itself, so they are opened
                // outside and the load is cancelled by returning true.
                if (url != null && (url.startsWith("weixin://wap/pay") || url.startsWith("alipays://platformapi/startApp"))) {
                    this@PayActivity.browse(url)
                    // 使用外部方式打开支付界面，微信支付时显示支付完成按钮，用户返回时，需要确定是否支付成功
                    if (url.startsWith("weixin://wap/pay")) payFinishButton.visibility =
                        View.VISIBLE
                    return true
                } else if (url != null && url.contains("return_pay")) {
                    // 支付返回页面，直接回到会员页
                    onBackPressed()
                    return true
                }
                // Any other URL keeps the default WebView handling.
                return super.shouldOverrideUrlLoading(view, request)
            }

        }

        val webSettings = webView.settings
        // 启用JavaScript
        webSettings.javaScriptEnabled = true

        val url = intent.data?.getQueryParameter("url")

        // 微信支付时传递 Referer
        if (Uri.parse(url).getQueryParameter("pay_code") == PayMethod.WECHAT.code) {
            webView.loadUrl(url, mapOf(Pair("Referer", "http://www.merchant.example")))
        } else {
            webView.loadUrl(url)
        }
    }
}
