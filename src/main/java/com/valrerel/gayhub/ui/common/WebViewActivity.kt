/*
 * start packs a title and URL into the intent, and onCreate reads them back to fill the title bar
 * and load the WebView.
 */
package com.valrerel.gayhub.ui.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.valrerel.gayhub.R

/**
 * Shows a web page (agreement, privacy policy) under a title bar.
 */
class WebViewActivity : BackableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        findViewById<TextView>(R.id.titleText).text = intent.getStringExtra(EXTRA_TITLE)
        findViewById<WebView>(R.id.webView).apply {
            // With a plain WebViewClient set, links followed on the page load in this WebView.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
    }

    companion object {
        /**
         * Both start and onCreate use these keys, so changing one key on one side only breaks the
         * hand-off.
         */
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_URL = "url"

        @JvmStatic
        fun start(context: Context, title: String, url: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_URL, url)
            )
        }
    }
}
