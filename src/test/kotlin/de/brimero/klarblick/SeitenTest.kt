/*
 * Robolectric tests of the settings screen and the web pages. Each test opens an activity, finds
 * views by their exact visible English text and clicks them. It then checks the started
 * activities, dialogs, stored lists or loaded URLs. einstellungen marks the quick start as shown,
 * so MainActivity opens straight on the settings; text() throws if no view has exactly the given
 * text.
 */
package de.brimero.klarblick

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SeitenTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Depth first list of every TextView under v; input fields and buttons are TextView
     * subclasses, so they are found too.
     */
    private fun texte(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun text(a: Activity, t: String) = texte(a.window.decorView).first { it.text.toString() == t }

    private fun einstellungen(): Activity {
        Einrichtungsstand.schnellstartGezeigtSetzen(ctx)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun einstellungenNurHinterDerPin() {
        Passwort.setzen(ctx, "", "1234")
        Sitzung.offen = false
        // With a PIN set and the session closed, MainActivity starts PinActivity for a result and
        // does not show the settings.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val pin = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals(PinActivity::class.java.name, pin.component!!.className)
        // Section headings are matched in upper case.
        val ueberschrift = { texte(c.get().window.decorView).any { it.text == "Own block list".uppercase() } }
        assertFalse(ueberschrift())
        Sitzung.offen = true
        // Delivers the PIN result between pause and resume, as the lifecycle would. The settings
        // appear only because the session is open by then.
        c.pause(); shadowOf(c.get()).receiveResult(pin, Activity.RESULT_OK, null); c.resume()
        assertTrue(ueberschrift())
    }

    @Test
    fun schutzStartetNachVpnEinwilligung() {
        // A non-null prepare intent stands for the VPN consent screen, so the service starts only
        // once that result comes back with RESULT_OK.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val a = einstellungen()
        text(a, "Start protection").performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(FilterVpnService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }

    @Test
    fun cloudflareWirdNachAblehnenWiederGefragt() {
        val a = einstellungen()
        // Each of the two taps must show the question again, and declining both times leaves the
        // provider on NETZWERK.
        repeat(2) {
            texte(a.window.decorView).first { it.text.startsWith("Cloudflare") }.performClick()
            val frage = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(frage.isShowing)
            frage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        assertEquals(Anbieter.NETZWERK, Anbieter.get(ctx))
    }

    @Test
    fun eigenerEintragHinzuUndEntfernenUeberFreigabe() {
        val a = einstellungen()
        val feld = texte(a.window.decorView).first { it.hint == "Domain or address" }
        // A full URL with a path is stored as its bare host, casino.example.
        feld.text = "https://casino.example/spiel"
        text(a, "Block").performClick()
        assertTrue("casino.example" in Blocklist.eigene(ctx))
        assertTrue(texte(a.window.decorView).any { it.text == "Own block list".uppercase() })
        (text(a, "casino.example").parent.parent as View).performClick()
        val weiter = shadowOf(a).nextStartedActivity
        assertEquals(FreigabeActivity::class.java.name, weiter.component!!.className)
        assertEquals("E", weiter.getStringExtra(FreigabeActivity.EXTRA_AKTION))
        assertTrue("casino.example" in Blocklist.eigene(ctx))
    }

    @Test
    fun sicherungWirdGeschriebenUndEingelesen() {
        val datei = File.createTempFile("sicherung", ".json")
        Blocklist.add(ctx, "casino.example")
        val a = einstellungen()
        (text(a, "Backup").parent.parent as View).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(datei)))
        assertTrue(datei.readText().contains("casino.example"))
        val status = Robolectric.buildActivity(AnleitungActivity::class.java, AnleitungActivity.intent(ctx, schnell = true))
            .setup().get().Einrichtung().status()
        assertTrue(JSONObject(status).getBoolean("sicherung"))
        assertFalse(JSONObject(status).getBoolean("admin"))
        Blocklist.remove(ctx, "casino.example")
        // Reading the file back restores the entry removed just before.
        assertTrue(Sicherung.einlesen(ctx, Uri.fromFile(datei)))
        assertTrue("casino.example" in Blocklist.eigene(ctx))
    }

    @Test
    fun sperrseiteUndSeiteLadenIhreAdresse() {
        val b = Robolectric.buildActivity(BlockedActivity::class.java,
            Intent(ctx, BlockedActivity::class.java).putExtra("domain", "casino.example")).setup().get()
        // The block page loads the start page address with "&s=1" appended and records the blocked
        // domain in Startseite.sperrDomain.
        assertEquals(Startseite.adresse(ctx) + "&s=1", shadowOf(b.window.decorView.findViewById<View>(android.R.id.content)
            .let { (it as ViewGroup).getChildAt(0) as WebView }).lastLoadedUrl)
        assertEquals("casino.example", Startseite.sperrDomain)
        val s = Robolectric.buildActivity(SeiteActivity::class.java, SeiteActivity.intent(ctx, "https://freigabe.example/beobachter/#X"))
            .setup().get()
        // SeiteActivity loads the given URL unchanged, fragment included.
        assertEquals("https://freigabe.example/beobachter/#X",
            shadowOf(s.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test
    fun abdeckungZeigtDasEndeDerBrowserpause() {
        // Drei gesperrte Aufrufe mit Abstand (letzter zurückgesetzt) lösen die Pause aus.
        repeat(3) { Browserpause.gesperrt(ctx, "seite$it.example"); ctx.getSharedPreferences("browserpause", 0).edit().putLong("letzter", 0).apply() }
        assertTrue(Browserpause.aktiv(ctx))
        // The expected sentence uses the same time formatting as FreigabeActivity.zeit, so the
        // assertion follows that format.
        val bis = FreigabeActivity.zeit(Browserpause.pauseBis(ctx))
        // Opened without a domain extra, the block page still shows when the pause ends.
        val a = Robolectric.buildActivity(BlockedActivity::class.java).setup().get()
        assertTrue(texte(a.window.decorView).any { it.text == "The browser pause runs until $bis." })
    }
}
