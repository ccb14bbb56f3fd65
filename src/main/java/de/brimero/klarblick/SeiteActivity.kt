/*
 * Shows one web page, such as the partner page, in a WebView inside the app.
 */
package de.brimero.klarblick

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class SeiteActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        // Die Beobachter-Seite rechnet im Browser, daher JavaScript.
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        setContentView(web)
        web.loadUrl(intent.getStringExtra(EXTRA_URL) ?: return)
    }

    companion object {
        private const val EXTRA_URL = "url"
        fun intent(c: Context, url: String): Intent = Intent(c, SeiteActivity::class.java).putExtra(EXTRA_URL, url)
    }
}
