/*
 * Shows bundled HTML pages from the app's assets in a WebView, either the manual or the quick
 * start. In quick-start mode the page's JavaScript gets the Einrichtung bridge. It polls status()
 * for a JSON snapshot of the setup state and calls the other bridge methods to start the VPN, open
 * system settings or launch other screens. After each step, and on every resume, aktualisieren
 * asks the page to call its own aktualisieren function, so the page re-reads status(). The VPN
 * permission is a round trip: startActivityForResult with REQUEST_VPN, then onActivityResult
 * starts the service.
 */
package de.brimero.klarblick

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONObject

// Anleitung und Schnellstart als lokale Seiten im WebView. Nur im
// Schnellstart laufen JavaScript und die Einrichtungs-Brücke.
class AnleitungActivity : Activity() {

    inner class Einrichtung {

        @JavascriptInterface
        fun status(): String {
            val ctx = this@AnleitungActivity
            val energie = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Null values are written as JSONObject.NULL because org.json's put with null removes
            // the key. This way the page always sees immerAn and lizenz, even when they have no
            // value. "vpn" is true only when the service flag is set and VpnService.prepare
            // returns null, meaning the permission is still granted.
            return JSONObject()
                .put("vpn", FilterVpnService.laeuft && VpnService.prepare(ctx) == null)
                .put("overlay", Settings.canDrawOverlays(ctx))
                .put("immerAn", FilterVpnService.immerAn ?: JSONObject.NULL)
                .put("sperrmodus", FilterVpnService.sperrmodus)
                .put("autoZeit", Schutz.autoZeit(ctx))
                .put("beobachter", Beobachter.eingerichtet(ctx))
                .put("admin", SchutzAdmin.aktiv(ctx))
                .put("waechter", SchutzAdmin.waechterAktiv(ctx))
                .put("probelauf", Beobachter.probelaufGemacht(ctx))
                .put("ohneBeobachter", Einrichtungsstand.ohneBeobachter(ctx))
                .put("sicherung", Sicherung.eingerichtet(ctx))
                .put("abgeschlossen", Einrichtungsstand.abgeschlossen(ctx))
                .put("akku", energie.isIgnoringBatteryOptimizations(packageName))
                .put("lizenz", Lizenz.aktuell(ctx)
                    ?.let { "${it.art.titel} · ${tr("Nr.", "No.")} ${it.nummer}" }
                    ?: JSONObject.NULL)
                .put("android13", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                .toString()
        }

        // Fragt die VPN-Berechtigung an oder startet den Dienst direkt.
        @JavascriptInterface
        fun schutzStarten() {
            runOnUiThread {
                val vorbereitung = VpnService.prepare(this@AnleitungActivity)
                if (vorbereitung != null) {
                    // The user's answer arrives in onActivityResult under REQUEST_VPN, and that
                    // method starts the service.
                    startActivityForResult(vorbereitung, REQUEST_VPN)
                } else {
                    // The permission is already granted, so the service starts at once and the
                    // page is refreshed.
                    startService(Intent(this@AnleitungActivity, FilterVpnService::class.java))
                    aktualisieren()
                }
            }
        }

        @JavascriptInterface
        fun overlay() = oeffnen(Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"),
        ))

        @JavascriptInterface
        fun vpnEinstellungen() {
            // Both the toast and the settings screen are posted to the UI thread in this order, so
            // the hint appears as the screen opens.
            hinweis(tr(
                "Zahnrad neben GlowWard tippen, dann \u201eVPN immer eingeschaltet\u201c einschalten.",
                "Tap the gear next to GlowWard, then turn on \u201cAlways-on VPN\u201d."))
            oeffnen(Intent(Settings.ACTION_VPN_SETTINGS))
        }

        @JavascriptInterface
        fun zeitEinstellungen() = oeffnen(Intent(Settings.ACTION_DATE_SETTINGS))

        @JavascriptInterface
        fun beobachter() = oeffnen(Intent(this@AnleitungActivity, BeobachterActivity::class.java))

        // Merkt sich den Verzicht auf einen Beobachter und springt zum
        // nächsten Abschnitt des Schnellstarts.
        @JavascriptInterface
        fun ohneBeobachter() = runOnUiThread {
            Einrichtungsstand.ohneBeobachterSetzen(this@AnleitungActivity)
            aktualisieren()
            // Loaded directly through loadUrl, which does not pass through
            // shouldOverrideUrlLoading. The anchor #s6 lands on the next section of the
            // language-matching quick-start page.
            web.loadUrl(BASIS +
                tr("schnellstart.html", "schnellstart-en.html") + "#s6")
        }

        @JavascriptInterface
        fun admin() {
            hinweis(tr(
                "Unten \u201eAktivieren\u201c tippen. Nicht \u201eDeinstallieren\u201c.",
                "Tap \u201cActivate\u201d at the bottom. Not \u201cUninstall\u201d."))
            oeffnen(SchutzAdmin.anmeldenIntent(this@AnleitungActivity))
        }

        @JavascriptInterface
        fun schutzwache() {
            hinweis(tr(
                "\u201eInstallierte Apps\u201c \u2192 \u201eGlowWard-Schutzwache\u201c \u2192 oberen Schalter an. Den Schalter f\u00fcr die Verkn\u00fcpfung aus lassen.",
                "\u201cInstalled apps\u201d \u2192 \u201cGlowWard Guard\u201d \u2192 turn on the top switch. Leave the shortcut switch off."))
            oeffnen(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        @JavascriptInterface
        fun appInfo() = oeffnen(Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"),
        ))

        @JavascriptInterface
        fun sicherung() = runOnUiThread {
            // MainActivity receives the task to perform as the "auftrag" extra. einlesen below
            // uses the same pattern with a different value.
            startActivity(Intent(this@AnleitungActivity, MainActivity::class.java)
                .putExtra("auftrag", "sicherung"))
        }

        @JavascriptInterface
        fun einlesen() = runOnUiThread {
            startActivity(Intent(this@AnleitungActivity, MainActivity::class.java)
                .putExtra("auftrag", "einlesen"))
        }

        @JavascriptInterface
        fun zurueck() = runOnUiThread { finish() }

        @JavascriptInterface
        fun abschliessen() = runOnUiThread {
            // The callback refreshes the page once Einrichtungsstand has handled the confirmation.
            Einrichtungsstand.abschliessenFragen(this@AnleitungActivity) { aktualisieren() }
        }

        @JavascriptInterface
        fun probelauf() = oeffnen(FreigabeActivity.intent(
            this@AnleitungActivity, Beobachter.Aktion.TEST))

        @JavascriptInterface
        fun startseiteKopieren() = runOnUiThread {
            val zwischen = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Puts the address from Startseite.adresse on the clipboard, so the user can paste it
            // into a browser's homepage setting.
            zwischen.setPrimaryClip(ClipData.newPlainText(
                "GlowWard", Startseite.adresse(this@AnleitungActivity)))
            Toast.makeText(this@AnleitungActivity, tr(
                "Adresse kopiert. Im Browser unter Einstellungen \u2192 Startseite einf\u00fcgen.",
                "Address copied. Paste it in your browser under Settings \u2192 Homepage."),
                Toast.LENGTH_LONG).show()
        }

        /**
         * Catches any exception from startActivity, for example a device without the requested
         * settings screen, and shows a toast instead of letting the bridge call crash.
         */
        private fun oeffnen(intent: Intent) = runOnUiThread {
            @Suppress("TooGenericExceptionCaught")
            try { startActivity(intent) } catch (_: Exception) {
                Toast.makeText(this@AnleitungActivity, tr(
                    "Diese Einstellung l\u00e4sst sich hier nicht direkt \u00f6ffnen.",
                    "This setting can't be opened directly from here."),
                    Toast.LENGTH_LONG).show()
            }
        }

        private fun hinweis(text: String) = runOnUiThread {
            Toast.makeText(this@AnleitungActivity, text, Toast.LENGTH_LONG).show()
        }
    }

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra this is false, so the manual is shown.
        val schnellstart = intent.getBooleanExtra(EXTRA_SCHNELL, false)

        web = WebView(this)
        // JavaScript nur im Schnellstart, wo die Seite die Einrichtungs-Brücke
        // braucht; Netzzugriffe bleiben immer gesperrt.
        web.settings.javaScriptEnabled = schnellstart
        // Blocks all network loads, so only local asset files can be fetched.
        web.settings.blockNetworkLoads = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = !request.url.toString().startsWith(BASIS)
            // true: Adressen außerhalb der eigenen Dateien werden nicht geladen.
        }
        // The name "Einrichtung" is the global object the page's scripts call. It is only added
        // when JavaScript is on.
        if (schnellstart) web.addJavascriptInterface(Einrichtung(), "Einrichtung")
        setContentView(web)

        val buch = if (schnellstart) tr("schnellstart.html", "schnellstart-en.html")
            else tr("anleitung.html", "anleitung-en.html")
        // Anker nur aus Kleinbuchstaben, Ziffern und Bindestrich, sonst
        // wird er verworfen.
        val anker = intent.getStringExtra(EXTRA_ANKER)?.takeIf { it.matches(Regex("[a-z0-9-]+")) }
        web.loadUrl(BASIS + buch + (if (anker != null) "#$anker" else ""))
    }

    override fun onResume() {
        super.onResume()
        // A start command is sent again only while the service flag reports it running. With the
        // flag false, nothing is started here.
        if (FilterVpnService.laeuft)
            startService(Intent(this, FilterVpnService::class.java))
        aktualisieren()
    }

    private fun aktualisieren() {
        // The window.aktualisieren guard skips the call on pages that do not define the function,
        // instead of raising a script error.
        web.evaluateJavascript("window.aktualisieren && aktualisieren()", null)
        // Zweiter Aufruf etwas später, falls die Seite beim ersten noch
        // nicht bereit war.
        web.postDelayed({
            web.evaluateJavascript("window.aktualisieren && aktualisieren()", null)
        }, 1_200)
    }

    @Deprecated("Einfachste Variante ohne AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A declined permission gives a result other than RESULT_OK. Nothing is started then, and
        // the page keeps its previous state.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            startService(Intent(this, FilterVpnService::class.java))
            aktualisieren()
        }
    }

    @Deprecated("Einfachste Variante ohne AndroidX")
    override fun onBackPressed() {
        // Back first walks the WebView's history, such as links followed between pages, and only
        // closes the activity when that history is empty.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    companion object {
        private const val EXTRA_ANKER = "anker"
        /**
         * Used both as the prefix for loading pages and as the only prefix navigation is allowed
         * to follow.
         */
        private const val BASIS = "file:///android_asset/"
        private const val EXTRA_SCHNELL = "schnell"
        // Anfragecode für die VPN-Berechtigung.
        private const val REQUEST_VPN = 3

        // schnell: Schnellstart mit Einrichtungs-Brücke, sonst die Anleitung.
        fun intent(c: Context, anker: String? = null, schnell: Boolean = false): Intent =
            Intent(c, AnleitungActivity::class.java)
                .putExtra(EXTRA_ANKER, anker)
                .putExtra(EXTRA_SCHNELL, schnell)
    }
}
