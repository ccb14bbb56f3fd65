package de.brimero.klarblick

import android.content.Context
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bietet die Motivationsseite als lokale Webseite auf 127.0.0.1 an. Jede Anfrage
 * muss den privaten Schluessel im Parameter k mitbringen; der Server bindet nur
 * 127.0.0.1 und prueft die Host-Kopfzeile gegen DNS-Rebinding.
 *
 * Daten liegen nur in den App-Einstellungen. Mit gesetztem Passwort liefert die
 * Seite ohne Passwort nur einen oeffentlichen Ausschnitt der Daten.
 *
 * Fuer eine Sperrseite wird die Adresse mit &s=1 angefordert; die Seite zeigt
 * dann die Sperransicht fuer die zuvor gesetzte Domain.
 */
class Startseite(private val context: Context) {

    /**
     * starten sets this before the thread binds the socket, so a stoppen right after starten
     * closes it too. starten treats a non-null value as already running.
     */
    private var server: ServerSocket? = null
    /**
     * No more than three connections are handled at once; further accepted sockets wait in the
     * pool's queue.
     */
    private val pool = Executors.newFixedThreadPool(3)

    /**
     * Startet den Server in einem eigenen Thread; die Anfragen bearbeitet
     * ein Pool mit drei Threads.
     */
    fun starten() {
        if (server != null) return
        val s = ServerSocket()
        server = s
        Thread {
            try {
                // Backlog of 20 pending connections, bound only to the loopback address.
                s.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 20)
                while (!s.isClosed) {
                    val c = s.accept()
                    // use closes the socket after bearbeiten returns. runCatching swallows any
                    // exception, such as a read timeout, so the worker thread stays usable.
                    pool.execute { runCatching { c.use { bearbeiten(it) } } }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    fun stoppen() {
        // Closing the socket makes the blocked accept (or a bind not yet done) throw, and the
        // empty catch in starten ends the thread.
        server?.close()
        server = null
        pool.shutdown()
    }

    private fun bearbeiten(socket: Socket) {
        // A client that sends nothing for 5 seconds causes a timeout exception in read, and the
        // connection closes without a response.
        socket.soTimeout = 5_000
        val ein = BufferedInputStream(socket.getInputStream())

        // Example: "GET /?k=ab12&s=1 HTTP/1.1" gives methode "GET", pfad "/" and abfrage
        // "k=ab12&s=1". A line with no space gets no response.
        val anfrage = zeileLesen(ein) ?: return
        val zeile = anfrage.split(" ")
        if (zeile.size < 2) return
        val methode = zeile[0]
        val ziel = zeile[1].split("?", limit = 2)
        val pfad = ziel[0]
        val abfrage = if (ziel.size > 1) ziel[1] else ""

        var laenge = 0
        var host = ""
        var eingabe = ""
        while (true) {
            // Reading ends at the blank line. End of stream or an overlong line aborts without a
            // response.
            val kopf = zeileLesen(ein) ?: return
            if (kopf.isEmpty()) break
            val teile = kopf.split(":", limit = 2)
            val name = teile[0].trim().lowercase()
            val wert = (if (teile.size > 1) teile[1] else "").trim()
            // A non-numeric Content-Length counts as 0, so no body is read.
            if (name == "content-length") laenge = wert.toIntOrNull() ?: 0
            if (name == "host") host = wert
            // URL-kodiertes Passwort fuer /speichern.
            if (name == "x-klarblick-passwort") eingabe = URLDecoder.decode(wert, "UTF-8")
        }

        val ausgang = socket.getOutputStream()
        // Takes the first k= parameter without URL-decoding it.
        val mitgebracht = abfrage.split("&").firstOrNull { it.startsWith("k=") }?.removePrefix("k=")
        if (host != "127.0.0.1:$PORT" ||
            !MessageDigest.isEqual((mitgebracht ?: "").toByteArray(), schluessel(context).toByteArray()) ||
            laenge > MAX_BODY
        ) {
            antworten(ausgang, 403, "text/plain", tr("Kein Zugriff", "No access").toByteArray())
            return
        }

        // If the stream ends early, the unread tail of the buffer stays zero bytes.
        val inhalt = if (laenge > 0) ByteArray(laenge).also { lesen(ein, it) } else ByteArray(0)

        val einstellungen = context.getSharedPreferences("inhalte", Context.MODE_PRIVATE)
        if (methode == "GET" && pfad == "/") {
            // Only an exact "s=1" parameter selects the lock view.
            val sperre = abfrage.split("&").contains("s=1")
            antworten(
                ausgang, 200, "text/html; charset=utf-8", seite(sperre).toByteArray(),
            )
        } else if (methode == "GET" && pfad == "/frei") {
            // Antwortet "1", wenn der Host eine Domain ist und nicht gesperrt ist.
            val host = abfrage.split("&").firstOrNull { it.startsWith("h=") }?.removePrefix("h=")
                ?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
            // A host without a dot, such as "localhost", always gets "0".
            val erlaubt = host.contains('.') && !Blocklist.isBlocked(host)
            antworten(
                ausgang, 200, "text/plain",
                (if (erlaubt) "1" else "0").toByteArray(),
            )
        } else if (methode == "GET" && pfad == "/wetter") {
            // Stoesst eine Aktualisierung an und liefert sofort den
            // zwischengespeicherten Stand.
            Wetter.aktualisieren(context) {}
            // The empty callback means the handler doesn't wait; the response carries Wetter.cache
            // as read right after the call.
            antworten(ausgang, 200, "application/json", Wetter.cache(context).toByteArray())
        } else if (methode == "GET" && pfad.startsWith("/bild/")) {
            // Privates Hintergrundfoto; die UUID-Pruefung haelt den
            // Zugriff innerhalb des Foto-Ordners.
            val bildId = pfad.removePrefix("/bild/")
            val datei = File(context.filesDir, "bilder/$bildId.jpg")
            // The regex requires exactly 36 lowercase hex digits or hyphens, so slashes and dots
            // fail. Those requests and missing files both get 404.
            if (bildId.matches(Regex("[a-f0-9-]{36}")) && datei.exists()) {
                antworten(ausgang, 200, "image/jpeg", datei.readBytes())
            } else {
                antworten(ausgang, 404, "text/plain", ByteArray(0))
            }
        } else if (methode == "POST" && pfad == "/speichern") {
            val json = String(inhalt)
            // A password is demanded only when one is set; otherwise any valid JSON is stored.
            if (Passwort.gesetzt(context) && !Passwort.pruefen(context, eingabe)) {
                antworten(ausgang, 403, "text/plain", ByteArray(0))
                return
            }
            try {
                // Parsed only as a check. The stored value is the original text, and apply writes
                // it in the background.
                JSONObject(json)
                einstellungen.edit().putString("daten", json).apply()
                antworten(ausgang, 200, "text/plain", "ok".toByteArray())
            } catch (_: Exception) {
                antworten(ausgang, 400, "text/plain", ByteArray(0))
            }
        } else if (methode == "POST" && pfad == "/pruefen") {
            // The body is the plain password. On success the full stored data goes back, not the
            // public subset, so the page can replace its reduced copy. On failure the answer is
            // "0".
            val antwort = if (Passwort.pruefen(context, String(inhalt))) {
                einstellungen.getString("daten", "{}") ?: "{}"
            } else {
                "0"
            }
            antworten(ausgang, 200, "application/json", antwort.toByteArray())
        } else {
            antworten(ausgang, 404, "text/plain", ByteArray(0))
        }
    }

    private fun seite(sperre: Boolean): String {
        val html = context.assets.open("motivation.html")
            .bufferedReader().use { it.readText() }
        val einstellungen = context.getSharedPreferences("inhalte", Context.MODE_PRIVATE)
        var daten = einstellungen.getString("daten", "{}") ?: "{}"
        // When a password is set, the bridge starts with frei false, so speichern does nothing
        // until passwortPruefenAsync succeeds.
        val passwortGesetzt = Passwort.gesetzt(context)
        if (passwortGesetzt) daten = oeffentlich(daten)
        val k = schluessel(context)
        val modus = if (sperre) Modus.get(context).id else "ruhe"
        val ansicht = if (sperre) "sperre" else "startseite"
        // Reads and clears the shared domain, so a second lock page request gets an empty domain
        // unless sperrAdresse is called again.
        val domain = if (sperre) sperrDomain.also { sperrDomain = "" } else ""
        // The normal start page always gets 0 here.
        val pause = if (sperre) Browserpause.warnung(context) else 0
        // Strings pass through seiteJs before insertion. Booleans and the pause number go in as
        // raw literals. The imTab property here equals sperre and doesn't use the companion's
        // imTab.
        val brueckeEigenerServer = """
            <script>
            window.Klarblick = (function () {
                const k = ${seiteJs(k)};
                let daten = ${seiteJs(daten)};
                let pw = "";
                let frei = ${!passwortGesetzt};
                const post = (pfad, body, kopf) =>
                    fetch(pfad + "?k=" + k, { method: "POST", body, headers: kopf || {} });
                return {
                    modus: () => ${seiteJs(modus)},
                    ansicht: () => ${seiteJs(ansicht)},
                    domain: () => ${seiteJs(domain)},
                    imTab: ${sperre},
                    pauseWarnung: () => ${pause},
                    zurueck: () => location.replace("/?k=" + k),
                    laden: () => daten,
                    speichern: json => { if (!frei) return; daten = json;
                        post("/speichern", json, { "X-Klarblick-Passwort": encodeURIComponent(pw) }); },
                    oeffnen: url => { location.href = url; return true; },
                    adresseOeffnen: url => fetch("/frei?k=" + k + "&h=" + encodeURIComponent(new URL(url).hostname))
                        .then(r => r.text()).then(t => { if (t !== "1") return false; location.href = url; return true; }),
                    bild: id => "/bild/" + encodeURIComponent(id) + "?k=" + k,
                    bildSpeichern: () => "",
                    bildLoeschen: () => {},
                    wetter: () => { fetch("/wetter?k=" + k).then(r => r.text())
                        .then(t => window.zeigeWetter && zeigeWetter(t)); return ${seiteJs(Wetter.cache(context))}; },
                    ortSetzen: () => "",
                    wetterAus: () => {},
                    passwortGesetzt: () => ${Passwort.gesetzt(context)},
                    passwortPruefenAsync: eingabe => post("/pruefen", eingabe).then(r => r.text())
                        .then(t => { if (t === "0") return false; daten = t; pw = eingabe; frei = true; return true; })
                };
            })();
            </script>
            """.trimIndent()
        // The CSP replacement works only if the asset contains CSP_APP exactly. Without
        // connect-src, default-src 'none' would block the bridge's fetch calls. The bridge goes
        // before the first script tag, so window.Klarblick exists when the page's scripts run.
        return html
            // 'self' erlaubt Bilder und Anfragen vom eigenen Server.
            .replace(CSP_APP, "$CSP_APP 'self'; connect-src 'self'")
            .replaceFirst("<html lang=\"de\">", "<html lang=\"${tr("de", "en")}\">")
            .replaceFirst("<script>", brueckeEigenerServer + "<script>")
    }

    /**
     * Der ohne Passwort sichtbare Ausschnitt der Daten: Links, Startbild, Quellen
     * und nur die Kacheln, die das Startbild zeigt.
     */
    private fun oeffentlich(json: String): String {
        // Any parse error yields "{}", so a damaged store shows nothing in the locked view.
        return try {
            val roh = JSONObject(json)
            val eigene = JSONArray()
            val links = roh.optJSONArray("eigene")
            if (links != null) {
                for (i in 0 until links.length()) {
                    val ziel = links.optJSONObject(i) ?: continue
                    // Keeps only entries whose art is "link" and drops every other kind.
                    if (ziel.optString("art") == "link") eigene.put(ziel)
                }
            }
            val startbild = roh.optJSONObject("startbild") ?: JSONObject()
            val kacheln = startbild.optJSONArray("kacheln")
            // Example: with kacheln ["zaehler"], the result has eigene, startbild, quellen and
            // zaehler, but no warum.
            JSONObject()
                .put("eigene", eigene)
                .put("startbild", startbild)
                .put("quellen", roh.optJSONObject("quellen") ?: JSONObject())
                .also {
                    if (oeffentlichAn(kacheln, "warum")) it.put("warum", roh.optString("warum"))
                    if (oeffentlichAn(kacheln, "zaehler")) {
                        val z = roh.optJSONObject("zaehler")
                        // Only name, start and letzterRueckfall are copied. A JSON null stays null
                        // rather than turning into a string.
                        if (z != null) it.put(
                            "zaehler",
                            JSONObject()
                                .put("name", z.optString("name"))
                                .put("start", z.optString("start"))
                                .put(
                                    "letzterRueckfall",
                                    if (z.isNull("letzterRueckfall")) JSONObject.NULL
                                    else z.optString("letzterRueckfall"),
                                ),
                        )
                    }
                }.toString()
        } catch (_: Exception) {
            "{}"
        }
    }

    private fun oeffentlichAn(kacheln: JSONArray?, wert: String): Boolean {
        if (kacheln == null) return false
        // optString converts non-string elements to text before the exact comparison.
        for (i in 0 until kacheln.length()) if (kacheln.optString(i) == wert) return true
        return false
    }

    /** Liest eine Zeile byteweise bis zum Zeilenende. */
    private fun zeileLesen(ein: InputStream): String? {
        // The stream is read byte by byte, so nothing past the line end is consumed and the body
        // stays in the stream for lesen.
        val puffer = ByteArrayOutputStream()
        while (true) {
            val b = ein.read()
            // At end of stream a partial line is still returned; null comes only when nothing was
            // read.
            if (b == -1) return if (puffer.size() == 0) null else puffer.toString()
            if (b == '\n'.code) return puffer.toString().trimEnd('\r')
            // Returns null once more than 8192 bytes are buffered with no newline yet.
            if (puffer.size() > 8192) return null // Missbrauchsschutz fuer Kopfzeilen.
            puffer.write(b)
        }
    }

    /** Liest die angekuendigten Body-Bytes, bis der Strom endet. */
    private fun lesen(ein: InputStream, ziel: ByteArray) {
        var gelesen = 0
        while (gelesen < ziel.size) {
            // read may return fewer bytes than requested, so the loop keeps the offset until the
            // array is full or the stream ends.
            val n = ein.read(ziel, gelesen, ziel.size - gelesen)
            if (n == -1) return
            gelesen += n
        }
    }

    private fun antworten(
        aus: OutputStream, status: Int, typ: String, koerper: ByteArray,
    ) {
        // Every status used in this class has an entry; any other would be labelled "OK".
        val txt = mapOf(200 to "OK", 400 to "Bad Request", 403 to "Forbidden", 404 to "Not Found")
        // Content-Length is the exact byte count, and Connection: close matches the socket being
        // closed after this single response.
        val kopf = "HTTP/1.1 $status ${txt[status] ?: "OK"}\r\n" +
            "Content-Type: $typ\r\n" +
            "Content-Length: ${koerper.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "Referrer-Policy: no-referrer\r\n" +
            "Connection: close\r\n\r\n"
        aus.write(kopf.toByteArray())
        aus.write(koerper)
        aus.flush()
    }

    companion object {
        /**
         * Used in the bind, the Host check and adresse, so all three stay in step.
         */
        const val PORT = 47823

        /** Die Content-Security-Policy, wie sie in motivation.html steht. */
        private const val CSP_APP =
            "default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; img-src data:"

        /**
         * 2 MiB, 2,097,152 bytes.
         */
        private const val MAX_BODY = 2 * 1024 * 1024

        /** Domain fuer die naechste Sperrseite; wird beim Ausliefern geleert. */
        @Volatile var sperrDomain = ""

        /** Der private Zugangsschluessel; erzeugt ihn beim ersten Aufruf. */
        fun schluessel(context: Context): String {
            val einstellungen = context.getSharedPreferences("einstellungen", Context.MODE_PRIVATE)
            // Once stored, the same key is returned on every call.
            einstellungen.getString("startseite", null)?.let { return it }
            val wurf = ByteArray(16)
            SecureRandom().nextBytes(wurf)
            // 16 random bytes become 32 lowercase hex characters. %02x on a Byte prints negative
            // values as their unsigned two digits.
            val neu = wurf.joinToString("") { "%02x".format(it) }
            einstellungen.edit().putString("startseite", neu).apply()
            return neu
        }

        /**
         * The returned address carries the key, so it passes the k check in bearbeiten.
         */
        fun adresse(context: Context): String = "http://127.0.0.1:$PORT/?k=${schluessel(context)}"

        /** Die lokale Adresse der Sperrseite fuer eine gesperrte Domain. */
        fun sperrAdresse(context: Context, domain: String): String {
            // Must be called before the page with s=1 loads, because seite consumes this value
            // once.
            sperrDomain = domain
            return "${adresse(context)}&s=1"
        }

        /**
         * Ob die Seite als Tab gezeigt werden soll: das Startbild soll als Tab
         * wirken und hat keine eigene Seite gesetzt.
         */
        fun imTab(context: Context): Boolean = try {
            val einstellungen = context.getSharedPreferences("inhalte", Context.MODE_PRIVATE)
            val daten = JSONObject(einstellungen.getString("daten", "{}") ?: "{}")
            val sb = daten.optJSONObject("startbild")
            // True only when startbild.imTab is true and seite is missing or empty. Unparseable
            // data gives false.
            sb != null && sb.optBoolean("imTab") && sb.optString("seite").isEmpty()
        } catch (_: Exception) {
            false
        }

        /** Macht einen Text sicher in einen JavaScript-String einbettbar. */
        private fun seiteJs(text: String): String =
            JSONObject.quote(text).replace("</", "<\\/")
    }
}
