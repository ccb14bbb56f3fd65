package de.brimero.klarblick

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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SeitenTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun texte(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun einstellungenNurHinterDerPin() {
        Passwort.setzen(ctx, "", "1234")
        Sitzung.offen = false
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PinActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(texte(a.window.decorView).any { it.text == "Own block list".uppercase() })
    }

    @Test
    fun eigenerEintragHinzuUndEntfernenUeberFreigabe() {
        Einrichtungsstand.schnellstartGezeigtSetzen(ctx)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val feld = texte(a.window.decorView).first { it.hint == "Domain or address" }
        feld.text = "https://casino.example/spiel"
        texte(a.window.decorView).first { it.text == "Block" }.performClick()
        assertTrue("casino.example" in Blocklist.eigene(ctx))
        (texte(a.window.decorView).first { it.text == "casino.example" }.parent.parent as View).performClick()
        val weiter = shadowOf(a).nextStartedActivity
        assertEquals(FreigabeActivity::class.java.name, weiter.component!!.className)
        assertEquals("E", weiter.getStringExtra(FreigabeActivity.EXTRA_AKTION))
        assertTrue("casino.example" in Blocklist.eigene(ctx))
    }

    @Test
    fun sicherungWirdGeschriebenUndEingelesen() {
        val datei = File.createTempFile("sicherung", ".json")
        Blocklist.add(ctx, "casino.example")
        Sicherung.einrichten(ctx, Uri.fromFile(datei))
        assertTrue(datei.readText().contains("casino.example"))
        val status = Robolectric.buildActivity(AnleitungActivity::class.java, AnleitungActivity.intent(ctx, schnell = true))
            .setup().get().Einrichtung().status()
        assertTrue(JSONObject(status).getBoolean("sicherung"))
        assertFalse(JSONObject(status).getBoolean("admin"))
        Blocklist.remove(ctx, "casino.example")
        assertTrue(Sicherung.einlesen(ctx, Uri.fromFile(datei)))
        assertTrue("casino.example" in Blocklist.eigene(ctx))
    }

    @Test
    fun sperrseiteUndSeiteLadenIhreAdresse() {
        val b = Robolectric.buildActivity(BlockedActivity::class.java,
            Intent(ctx, BlockedActivity::class.java).putExtra("domain", "casino.example")).setup().get()
        assertEquals(Startseite.adresse(ctx) + "&s=1", shadowOf(b.window.decorView.findViewById<View>(android.R.id.content)
            .let { (it as ViewGroup).getChildAt(0) as WebView }).lastLoadedUrl)
        assertEquals("casino.example", Startseite.sperrDomain)
        val s = Robolectric.buildActivity(SeiteActivity::class.java, SeiteActivity.intent(ctx, "https://freigabe.example/beobachter/#X"))
            .setup().get()
        assertEquals("https://freigabe.example/beobachter/#X",
            shadowOf(s.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl)
    }
}
