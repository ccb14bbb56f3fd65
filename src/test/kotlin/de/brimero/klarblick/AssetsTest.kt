/*
 * Runs the asset and start page code under Robolectric against the application context. Two tests
 * load the bundled block list and its category hash lists and check which domains they block and
 * why. Two more start the local Startseite server, wait briefly, and fetch pages over real HTTP
 * connections to check the block view and saving links behind the password. Each server test stops
 * the server in a finally block, so a failed assertion does not leave it running for the next
 * test.
 */
package de.brimero.klarblick

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AssetsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun blocklisteSperrtIhreDomains() {
        // The list has to be loaded before isBlocked can find anything; without it both assertions
        // would test an empty list.
        Blocklist.load(ctx)
        assertTrue(Blocklist.isBlocked("www.casino.example"))
        assertTrue(!Blocklist.isBlocked("wetter.example"))
    }

    @Test
    fun bereicheSperrenIhreHashlisten() {
        Blocklist.load(ctx)
        assertEquals(Sperrprotokoll.Quelle.PORNO, Blocklist.sperrgrund("www.porno.example"))
        // Switches the gambling category on and then off again, so this test ends with the
        // category in the off state.
        Blocklist.bereichSetzen(ctx, Bereich.GLUECKSSPIEL, true)
        assertEquals(Sperrprotokoll.Quelle.GLUECKSSPIEL, Blocklist.sperrgrund("www.poker.example"))
        Blocklist.bereichSetzen(ctx, Bereich.GLUECKSSPIEL, false)
        assertNull(Blocklist.sperrgrund("www.poker.example"))
    }

    @Test
    fun startseiteZeigtSperransichtMitErweiterterCsp() {
        val s = Startseite(ctx).also { it.starten() }
        try {
            // Gives the freshly started server half a second to listen; a request sent before that
            // can fail with a refused connection.
            Thread.sleep(500)
            val seite = (URL(Startseite.sperrAdresse(ctx, "casino.example")).openConnection() as HttpURLConnection)
                .inputStream.bufferedReader().readText()
            assertTrue(seite.contains("\"casino.example\""))
            assertTrue(seite.contains("img-src data: 'self'; connect-src 'self'"))
            // Checks that the block view's script finds window.Klarblick already set up, because
            // the code defining it comes earlier in the page than the code reading it.
            assertTrue(seite.indexOf("window.Klarblick") < seite.indexOf("const K = window.Klarblick"))
        } finally { s.stoppen() }
    }

    /** Eine Anfrage an die laufende Startseite; mit [body] als POST. */
    private fun abrufen(pfad: String, body: String? = null, pw: String? = null): Pair<Int, String> {
        // Builds the URL by swapping "/?" in the start page address for the path plus "?", so this
        // only works while adresse contains "/?".
        val v = URL(Startseite.adresse(ctx).replace("/?", "$pfad?")).openConnection() as HttpURLConnection
        pw?.let { v.setRequestProperty("X-Klarblick-Passwort", it) }
        if (body != null) { v.requestMethod = "POST"; v.doOutput = true; v.outputStream.use { it.write(body.toByteArray()) } }
        // The body is read only for status 200; for any other status the second value is an empty
        // string, and only the code is checked.
        return v.responseCode to (if (v.responseCode == 200) v.inputStream.bufferedReader().readText() else "")
    }

    @Test
    fun startseiteSpeichertLinksUndPrueftDasPasswort() {
        val s = Startseite(ctx).also { it.starten() }
        try {
            Thread.sleep(500)
            val daten = """{"eigene":[{"art":"link","titel":"Lesen","url":"https://lesen.example"}],"warum":"Für mich"}"""
            assertEquals(200, abrufen("/speichern", daten).first)
            assertTrue(abrufen("/").second.contains("lesen.example"))
            // Once a password is set, a save that sends the wrong password must get 403 and leave
            // the earlier saved link in place.
            Passwort.setzen(ctx, "", "1234")
            assertEquals(403, abrufen("/speichern", """{"eigene":[]}""", "0000").first)
            assertTrue(abrufen("/").second.contains("lesen.example"))
        } finally { s.stoppen() }
    }
}
