/*
 * Robolectric tests for the partner release flow. A partner is set up with a secret word, and a
 * guarded change opens a request. FreigabeActivity then accepts the code that freischaltcode
 * derives from the request code, the device value, the parameter and that word. Tests prepare
 * state, release through the real UI and check that the change took effect; the rest call
 * Beobachter directly for the lockout and the emergency wait.
 */
package de.brimero.klarblick

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import freischaltcode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BeobachterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The partner's secret word, from which freigeben derives the correct release code; it must
     * match the word given to Beobachter.einrichten.
     */
    private val wort = "tiger-moon-salad-boat-57"

    /**
     * Collects the view itself and every descendant of the given type, depth first.
     */
    private fun <T : View> alle(v: View, typ: Class<T>): List<T> =
        (if (typ.isInstance(v)) listOf(typ.cast(v)) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { alle(v.getChildAt(it), typ) } else emptyList())

    private fun freigeben(code: String?, intent: Intent = FreigabeActivity.intent(ctx, Beobachter.Aktion.EINTRAG, "casino.example")) =
        Robolectric.buildActivity(FreigabeActivity::class.java, intent).setup().get().also { a ->
        val wurzel = a.window.decorView
        // Works only after an action has opened a request; the !! fails the test otherwise.
        val anfrage = Beobachter.offeneAnfrage(ctx)!!
        // A null code means the correct code, computed the way the partner page would compute it.
        val eingabe = code ?: freischaltcode(anfrage.code(Beobachter.geraet(ctx)), anfrage.param, wort)
        alle(wurzel, EditText::class.java).single().setText(eingabe)
        alle(wurzel, Button::class.java).first { it.text == "Release" }.performClick()
        // Runs work the click posted to the main looper, so its effects are visible to the
        // asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun codeVomBeobachterGibtEintragFrei() {
        Beobachter.einrichten(ctx, "Anna", "", wort.toCharArray())
        Blocklist.add(ctx, "casino.example")
        val a = freigeben(null)
        assertTrue(a.isFinishing)
        assertFalse("casino.example" in Blocklist.eigene(ctx))
    }

    @Test
    fun protokollAusNachFreigabe() {
        Beobachter.einrichten(ctx, "Anna", "", wort.toCharArray())
        Sperrprotokoll.stundenSetzen(ctx, 24)
        Sperrprotokoll.eintragen(ctx, "casino.example", Sperrprotokoll.Quelle.entries.first())
        Einrichtungsstand.schnellstartGezeigtSetzen(ctx)
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicks the row two levels above the "Keep for" label. Picking the 0-hour entry in the
        // dialog then starts a release request instead of applying the change at once.
        alle(m.window.decorView, TextView::class.java).first { it.text == "Keep for" }
            .let { (it.parent.parent as View).performClick() }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Sperrprotokoll.STUFEN.indexOf(0))
        // The release activity started by MainActivity is handed over, so freigeben works on that
        // request.
        freigeben(null, shadowOf(m).nextStartedActivity)
        assertEquals(0, Sperrprotokoll.stunden(ctx))
        assertTrue(Sperrprotokoll.liste(ctx).isEmpty())
    }

    @Test
    fun falscheCodesSperren() {
        Beobachter.einrichten(ctx, "Anna", "", wort.toCharArray())
        Beobachter.neueAnfrage(ctx, Beobachter.Aktion.EINTRAG, "casino.example")
        // The first wrong code yields Falsch(4); after three more, the fifth call reports Gesperrt
        // with a lock end in the future.
        assertEquals(Beobachter.Ergebnis.Falsch(4), Beobachter.pruefen(ctx, "00000000"))
        repeat(3) { Beobachter.pruefen(ctx, "00000000") }
        assertTrue(Beobachter.pruefen(ctx, "00000000") is Beobachter.Ergebnis.Gesperrt)
        assertTrue(Beobachter.gesperrtBis(ctx) > System.currentTimeMillis())
    }

    @Test
    fun wartezeitGiltErstNachAblauf() {
        Beobachter.notfallStarten(ctx, Beobachter.Aktion.PAUSE, "15")
        val (_, _, bis) = Beobachter.notfall(ctx)!!
        // Allows one second for time that passes between starting the wait and this check.
        assertTrue(bis >= System.currentTimeMillis() + Freigabe.ms(ctx) - 1000)
        Beobachter.notfallAbbrechen(ctx)
        assertNull(Beobachter.notfall(ctx))
    }
}
