/*
 * Holds blocked domains in an insertion-ordered map that is loaded lazily from a tab-separated
 * file and written back to it. The hour setting in shared preferences drives aufraeumen, which
 * drops expired entries and then trims to MAX, oldest first. Every public mutator is synchronized
 * and calls laden before touching the map. eintragen batches its writes, while liste and
 * stundenSetzen write straight away. anfrageParam builds a sorted comma list of domain:source-id
 * pairs, and domains strips the ids again.
 */
package de.brimero.klarblick

import android.content.Context
import java.io.File

/**
 * Protokoll gesperrter Domains, jeweils mit der Quelle der Sperre und dem
 * Zeitpunkt des letzten Treffers.
 *
 * Höchstens [MAX] Einträge, gespeichert im nicht gesicherten Privatspeicher der App.
 */
object Sperrprotokoll {

    /** Wie lange wir zurückschauen, in Stunden. 0 schaltet das Führen aus, dann bleiben gar keine Spuren. */
    val STUFEN = listOf(0, 2, 24, 24 * 14, 24 * 30, IMMER)
    /**
     * With 0 as the default, nothing is logged until a retention level is chosen.
     */
    const val STANDARD = 0

    /** Vorgeschlagene Speicherdauer in Stunden. */
    const val VORSCHLAG = 24
    /** [STUFEN]-Wert für "immer", also ohne Zeitgrenze. */
    const val IMMER = -1

    private const val PREFS = "sperrprotokoll"

    private fun datei(c: Context): File = File(c.noBackupFilesDir, "sperrprotokoll.txt")
    const val MAX = 500

    /** Mindestabstand zwischen zwei Schreibvorgängen beim Eintragen. */
    private const val SCHREIBEN_MS = 10_000L

    /**
     * zuletzt holds wall-clock milliseconds of the last hit, and it drives both expiry and
     * ordering.
     */
    data class Eintrag(val domain: String, val quelle: Quelle, val zuletzt: Long)

    /** Woher die Sperre einer Domain kam. */
    enum class Quelle(val id: String, private val deutsch: String, private val en: String) {
        /**
         * The one-letter id is what the file and the request parameter store. laden drops any line
         * whose id von cannot resolve.
         */
        PORNO("p", "Pornografie-Liste", "Pornography list"),
        GLUECKSSPIEL("g", "Glücksspiel-Liste", "Gambling list"),
        EIGENE("e", "Eigene Sperrliste", "Own block list"),
        FILTERDIENST("f", "Filter-Dienst", "Filter service"),
        NACHGELADEN("n", "Von einer freigegebenen Seite nachgeladen", "Loaded by an allowed site"),
        TEST("t", "Testseite", "Test site");

        val titel get() = tr(deutsch, en)

        /**
         * Returns null for an unknown id.
         */
        companion object { fun von(id: String) = entries.find { it.id == id } }
    }

    fun stunden(c: Context): Int =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("stunden", STANDARD)
    /**
     * Values outside the listed cases fall through to a plain count, e.g. 48 gives "48 hours".
     */
    fun text(h: Int): String = when (h) {
        0 -> tr("Aus, nichts wird gespeichert", "Off, nothing is stored")
        2 -> tr("2 Stunden", "2 hours")
        24 -> tr("24 Stunden", "24 hours")
        14 * 24 -> tr("2 Wochen", "2 weeks")
        30 * 24 -> tr("30 Tage", "30 days")
        IMMER -> tr("Immer (die letzten $MAX Seiten)", "Always (the last $MAX sites)")
        else -> tr("$h Stunden", "$h hours")
    }

    @Synchronized
    fun stundenSetzen(c: Context, h: Int) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("stunden", h).apply()
        // The file is loaded first so that the following write does not replace its contents with
        // an empty map.
        laden(c)
        // "Aus" löscht auch alles, was bisher gespeichert war.
        if (h == 0) eintraege.clear()
        aufraeumen(c)
        schreiben(c)
    }

    private val eintraege = LinkedHashMap<String, Eintrag>()
    private var geladen = false

    /**
     * Die Domains, jeweils mit dem Kürzel ihrer Sperrquelle ("-" ohne Quelle),
     * sortiert und durch Kommas getrennt.
     */
    fun anfrageParam(c: Context, domains: Collection<String>): String =
        domains.map { d ->
            // Was wir selbst abgeblockt haben, geht dem Filterdienst vor.
            val q = Blocklist.sperrgrund(d)
                ?: if (Anbieter.get(c) == Anbieter.CLOUDFLARE) Quelle.FILTERDIENST else null
            "$d:${q?.id ?: "-"}"
        }.sorted().joinToString(",")

    /** Die Domains einer Anfrage, ohne den Quelle-Anhang. */
    fun domains(param: String): List<String> =
        param.split(',').map { it.substringBefore(':') }.filter { it.isNotEmpty() }

    @Synchronized
    fun entfernen(c: Context, domains: Collection<String>) {
        laden(c)
        // Domains that are not present are ignored, and the file is written either way.
        domains.forEach(eintraege::remove)
        schreiben(c)
    }

    @Synchronized
    fun leeren(c: Context) {
        // Setting geladen keeps a later laden from reading the old file back in.
        eintraege.clear(); geladen = true
        schreiben(c)
    }

    @Synchronized
    fun eintragen(c: Context, name: String, quelle: Quelle) {
        // Ohne Speicherfrist schreiben wir nichts.
        if (stunden(c) == 0) return
        // Names that normalize to null are not logged.
        val d = Blocklist.normalize(name) ?: return
        laden(c)
        val jetzt = System.currentTimeMillis()
        // Neu ans Ende, so dass die Reihenfolge dem letzten Treffer folgt.
        eintraege.remove(d); eintraege[d] = Eintrag(d, quelle, jetzt)
        // geschrieben starts at 0, so the first entry is written at once. A hit 4000 ms after a
        // write only sets geaendert and waits for a later write.
        geaendert = true
        // Gebündelt schreiben: höchstens alle SCHREIBEN_MS auf die Platte.
        if (jetzt - geschrieben > SCHREIBEN_MS) { aufraeumen(c); schreiben(c) }
    }

    /** Neueste zuerst. */
    @Synchronized
    fun liste(c: Context): List<Eintrag> { laden(c); aufraeumen(c)
        // Flushes changes that eintragen held back, as well as removals made by aufraeumen.
        if (geaendert) schreiben(c)
        return eintraege.values.sortedByDescending { it.zuletzt } }

    const val MAX_FREIGABE = 10

    private var geaendert = false
    private var geschrieben = 0L

    private fun laden(c: Context) {
        // The file is read only once per process, and after that the map is authoritative.
        if (geladen) return; geladen = true
        val datei = datei(c)
        if (!datei.exists()) return
        // Any read error empties the map, discarding lines that were already parsed.
        try {
            datei.forEachLine { z ->
                val f = z.split('\t')
                // A line is skipped if its source id is unknown or its timestamp is missing or
                // unparsable. A later duplicate domain overwrites an earlier one.
                Quelle.von(f.getOrElse(1) { "" })?.let {
                    eintraege[f[0]] = Eintrag(f[0], it, f.getOrNull(2)?.toLongOrNull() ?: return@forEachLine)
                }
            }
        } catch (_: Exception) { eintraege.clear() }
    }

    private fun aufraeumen(c: Context) {
        val h = stunden(c); val vorher = eintraege.size
        if (h == 0) eintraege.clear()
        if (h > 0) {
            // Example: h = 24 gives grenze = now − 86400000. IMMER (−1) skips both branches, so
            // only the MAX trim applies.
            val grenze = System.currentTimeMillis() - h * 3600 * 1000L
            eintraege.values.removeAll { it.zuletzt < grenze }
        }
        if (eintraege.size > MAX)
            // Example: with 503 entries, the 3 with the oldest zuletzt are removed.
            eintraege.values.sortedBy { it.zuletzt }.take(eintraege.size - MAX)
                .forEach { eintraege.remove(it.domain) }
        if (eintraege.size != vorher) geaendert = true
    }

    /**
     * Write errors are swallowed, but geaendert is still cleared and geschrieben updated, so
     * eintragen waits a further SCHREIBEN_MS before writing again.
     */
    private fun schreiben(c: Context) { try {
        val f = datei(c)
        // Nichts mehr drin: keine leere Datei liegenlassen.
        if (eintraege.isEmpty()) f.delete()
        else f.writeText(eintraege.values.joinToString("\n") { "${it.domain}\t${it.quelle.id}\t${it.zuletzt}" })
    } catch (_: Exception) {} ; geaendert = false; geschrieben = System.currentTimeMillis() }
}
