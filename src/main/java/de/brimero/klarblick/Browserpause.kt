package de.brimero.klarblick

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings

// Eine Pause, in der Browser nicht benutzt werden können. Sie beginnt, wenn
// kurz hintereinander mehrere gesperrte Seiten aufgerufen wurden.
object Browserpause {
    private const val PREFS = "browserpause"
    private const val ALLE = "*" // Platzhalter: kein einzelner Auslöser
    const val EMPFOHLEN = 20

    // Erlaubt sind 0 (aus), 10, 20, 30 und 60 Minuten.
    val STUFEN = listOf(0, 10, 20, 30, 60)

    // Zwischengespeicherte Pakete der Browser, neu ermittelt, wenn sich Pakete geändert haben.
    @Volatile private var browser: Set<String>? = null
    @Volatile private var paketStand = 0

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun minuten(context: Context): Int =
        prefs(context).getInt("minuten", 20)

    // Nur nach oben. Ist die Pause aus, wird jeder Wert übernommen; 0 wird
    // hier nie gesetzt.
    fun verschaerfen(context: Context, neue: Int) {
        val aktuell = minuten(context)
        if (neue != 0 && (aktuell == 0 || neue > aktuell)) prefs(context).edit().putInt("minuten", neue).apply()
    }

    // Setzt eine der erlaubten Stufen, auch kürzer oder aus.
    fun setzen(context: Context, neue: Int) {
        if (neue in STUFEN) prefs(context).edit().putInt("minuten", neue).apply()
    }

    fun text(minuten: Int): String = if (minuten == 0) tr("Aus", "Off") else tr("$minuten Minuten", "$minuten minutes")

    // Alle Apps, die Webadressen öffnen, außer dieser App.
    fun istBrowser(context: Context, paket: String): Boolean {
        var bekannt = browser
        // Null, solange seit paketStand nichts installiert, geändert oder entfernt wurde.
        val geaendert = context.packageManager.getChangedPackages(paketStand)
        if (geaendert != null) paketStand = geaendert.sequenceNumber
        if (bekannt == null || geaendert != null) {
            bekannt = context.packageManager
                .queryIntentActivities(
                    Intent(Intent.ACTION_VIEW, Uri.parse("http://${Blocklist.TESTDOMAIN}"))
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                    PackageManager.MATCH_ALL,
                )
                .map { it.activityInfo.packageName }
                .filter { it != context.packageName }
                .toSet()
            browser = bekannt
        }
        return paket in bekannt
    }

    private var letzteDomain: String? = null
    @Volatile private var stillBis = 0L
    @Volatile private var stillPaket: String? = null
    private const val FENSTER_MS = 20L * 60_000
    private const val SEITE_MS = 5_000L
    private const val VERSUCH_MS = 60_000L
    // So lange bleibt ein Browser nach kurzStill von der Pause unberührt.
    private const val STILL_MS = 3_000L

    // Anzahl der Gerätestarts, -1 wenn unbekannt.
    private fun boot(context: Context) =
        Settings.Global.getInt(context.contentResolver, "boot_count", -1)

    private fun ende(context: Context, e: SharedPreferences.Editor, sperre: String, dauer: Long) {
        e.putLong(sperre, System.currentTimeMillis() + dauer)
         .putLong(sperre + "Lauf", SystemClock.elapsedRealtime() + dauer)
         .putInt("${sperre}Boot", boot(context))
    }

    private fun laeuft(context: Context, sperre: String): Boolean {
        val p = prefs(context)
        val bindend = p.getLong(sperre, 0)
        if (bindend == 0L) return false
        if (p.getInt("${sperre}Boot", -2) == boot(context)) return p.getLong(sperre + "Lauf", 0) > SystemClock.elapsedRealtime()
        // Nach einem Neustart zählt die Wanduhr nur, wenn sie automatisch
        // gestellt wird; sonst gilt die Pause weiter.
        return !Schutz.autoZeit(context) || bindend > System.currentTimeMillis()
    }

    private fun weg(e: SharedPreferences.Editor, sperre: String) = e.remove(sperre).remove(sperre + "Lauf").remove("${sperre}Boot")

    fun pauseBis(context: Context): Long = if (laeuft(context, "pauseBis")) prefs(context).getLong("pauseBis", 0) else 0

    // Gibt die Pausendauer zurück, wenn schon zwei Versuche im Fenster liegen
    // und der nächste die Pause auslöst, sonst 0.
    fun warnung(context: Context): Int {
        val minuten = minuten(context)
        if (minuten == 0 || aktiv(context)) return 0
        val jetzt = System.currentTimeMillis()
        val versuche = (prefs(context).getString("versuche", "") ?: "")
            .split(',').mapNotNull { it.toLongOrNull() }
            .count { jetzt - it < FENSTER_MS }
        return if (versuche == 2) minuten else 0
    }

    // Läuft gerade eine Browserpause? Nicht, solange der Schutz pausiert ist.
    fun aktiv(context: Context): Boolean {
        if (Schutz.pausiert(context)) return false
        return laeuft(context, "pauseBis")
    }

    // Soll die Pause über diesem Paket liegen? Nur bei Browsern, und nicht
    // kurz nach kurzStill für dasselbe Paket.
    fun abdecken(context: Context, paket: String): Boolean {
        val gerade = paket == stillPaket &&
            SystemClock.elapsedRealtime() < stillBis
        if (!gerade) stillPaket = null
        return istBrowser(context, paket) && !Schutz.pausiert(context) && !gerade && laeuft(context, "pauseBis")
    }

    // Der Browser, in dem zuletzt gesperrt wurde, oder null, wenn keiner
    // bekannt ist.
    fun browserDerSperre(context: Context): String? =
        prefs(context).getString("nachPaket", null)?.takeIf { it != ALLE }

    // Lässt das Paket für kurze Zeit von der Pause unberührt.
    fun kurzStill(paket: String) {
        stillPaket = paket
        stillBis = SystemClock.elapsedRealtime() + STILL_MS
    }

    // Beendet die Pause und vergisst die Versuche.
    fun aufheben(context: Context) {
        val e = prefs(context).edit().remove("nachPaket").remove("versuche")
        weg(e, "pauseBis").apply()
    }

    fun gesperrt(context: Context, domain: String) {
        // Merkt sich den Browser im Vordergrund, sonst ALLE.
        val ausloeser = Waechter.vorn?.takeIf { istBrowser(context, it) } ?: ALLE
        prefs(context).edit().putString("nachPaket", ausloeser).apply()
        versuch(context, domain)
    }

    // Zählt einen gesperrten Aufruf. Aufrufe kurz nacheinander zählen nicht,
    // dieselbe Domain höchstens einmal pro Minute.
    @Synchronized
    private fun versuch(context: Context, domain: String) {
        val minuten = minuten(context)
        val p = prefs(context)
        val jetzt = System.currentTimeMillis()
        val seither = jetzt - p.getLong("letzter", 0)

        val gleiche = domain == letzteDomain && seither < VERSUCH_MS
        if (minuten == 0 || seither < SEITE_MS || gleiche) return

        val versuche = ((p.getString("versuche", "") ?: "")
            .split(',').mapNotNull { it.toLongOrNull() }
            .filter { jetzt - it < FENSTER_MS } + jetzt)

        letzteDomain = domain
        val e = p.edit().putLong("letzter", jetzt)
        // Ab dem dritten Versuch im Fenster beginnt die Pause.
        if (versuche.size > 2) {
            ende(context, e, "pauseBis", minuten * 60_000L)
            e.putString("versuche", "")
        } else {
            e.putString("versuche", versuche.joinToString(","))
        }
        e.apply()
    }
}
