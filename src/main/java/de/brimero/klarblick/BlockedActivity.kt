/*
 * The block page: shows the local start page's block view (Startseite.sperrAdresse, the page with
 * &s=1) for the domain in the extra "domain", and leads back to the home screen instead of the
 * blocked page. Started without a domain, it covers the browser during a browser pause and tells
 * until when that pause runs.
 */
package de.brimero.klarblick

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class BlockedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val domain = intent.getStringExtra("domain")
        if (domain == null) {
            val bis = FreigabeActivity.zeit(Browserpause.pauseBis(this))
            Gestaltung.seite(this, tr("Browserpause", "Browser pause"), tr("Die Browserpause läuft bis $bis.", "The browser pause runs until $bis."))
            return
        }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        setContentView(web)
        web.loadUrl(Startseite.sperrAdresse(this, domain))
    }

    @Deprecated("Einfachste Variante ohne AndroidX")
    override fun onBackPressed() {
        // Zurück führt nicht zur gesperrten Seite, sondern zum Startbildschirm.
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
