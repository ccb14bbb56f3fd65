package de.brimero.klarblick

import android.content.Context
import de.brimero.klarblick.Sperrprotokoll.Quelle
import java.nio.ByteBuffer

object Blocklist {
    private const val PREFS = "sperrliste"
    private const val KEY_ERLAUBT = "erlaubt"
    private const val KEY_EIGENE = "eigene"

    // Testdomain: gilt samt Subdomains als gesperrt, damit sich prüfen lässt,
    // ob der Schutz wirkt.
    const val TESTDOMAIN = "sperrtest.example"

    @Volatile private var basis: Set<String> = emptySet()  // mitgelieferte Liste
    @Volatile private var eigeneListe: Set<String> = emptySet()
    @Volatile private var domains: Set<String> = emptySet()  // basis + eigene, fertig zum Prüfen
    @Volatile private var listen: Map<Bereich, LongArray> = emptyMap()  // Hashes
    @Volatile private var aktiv: Set<Bereich> = emptySet()
    @Volatile private var ausnahmen: Set<String> = emptySet()  // Namen, die trotz Liste erlaubt sind

    // Lädt alle mitgelieferten Listen, aktive Bereiche und Ausnahmen.
    fun load(context: Context) {
        val quellen = context.assets.list("")
            .orEmpty()
            .filter { it == "blocklist.txt" || it == "blocklist-debug.txt" }
        val gelesen = quellen.flatMap { datei ->
            context.assets.open(datei).bufferedReader().useLines { linien ->
                linien.map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .toList()
            }
        }
        basis = gelesen.toSet()
        eigeneListe = eigene(context)
        domains = basis + eigeneListe
        aktiv = Bereich.entries.filter { aktiv(context, it) }.toSet()
        ausnahmen = erlaubt(context)
        // Hashes nur beim ersten Mal laden.
        if (listen.isEmpty()) {
            listen = Bereich.entries.associateWith { loadHashes(context, it.datei) }
        }
    }

    // Liest eine mitgelieferte Hashliste. Fehlt die Datei, bleibt der Bereich
    // leer und greift einfach nicht.
    private fun loadHashes(context: Context, datei: String): LongArray {
        if (datei !in context.assets.list("").orEmpty()) return LongArray(0)
        val roh = context.assets.open(datei).use { it.readBytes() }
        return LongArray(roh.size / 8).also { ByteBuffer.wrap(roh).asLongBuffer().get(it) }
    }

    // Prüft, ob ein Bereich aktiv ist.
    fun aktiv(context: Context, bereich: Bereich): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("bereich_${bereich.id}", bereich.standard)

    // Schaltet einen Bereich an oder aus und übernimmt das sofort in die
    // laufende Sperre, ohne Neustart.
    fun bereichSetzen(context: Context, bereich: Bereich, an: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("bereich_${bereich.id}", an).apply()
        aktiv = if (an) aktiv + bereich else aktiv - bereich
    }

    // FNV-1a (64 Bit) über die Zeichen des Namens, passend zu den Hashlisten.
    private fun hash(domain: String): Long {
        var h = -0x340d631b7bdddcdbL
        for (zeichen in domain) {
            h = (h xor zeichen.code.toLong()) * 0x100000001b3L
        }
        return h
    }

    fun eigene(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_EIGENE, emptySet()) ?: emptySet()

    // Nimmt eine Eingabe auf, akzeptiert Domain oder URL und gibt die
    // reduzierte Domain zurück, oder null, wenn nichts Brauchbares drin steht.
    fun add(context: Context, eingabe: String): String? {
        val domain = normalize(eingabe) ?: return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val aktuell = eigene(context)
        if (domain in aktuell) return domain

        prefs.edit().putStringSet(KEY_EIGENE, aktuell + domain).apply()
        domains = domains + domain
        eigeneListe = eigeneListe + domain
        return domain
    }

    fun remove(context: Context, domain: String) {
        val neu = eigene(context) - domain
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_EIGENE, neu).apply()
        domains = basis + neu
        eigeneListe = neu
    }

    fun erlaubt(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_ERLAUBT, emptySet()) ?: emptySet()

    // Gibt eine Domain frei, obwohl sie in einer Liste steht. Wer eine
    // Webseite aus der Sperre nimmt, trägt sie hier als erlaubt ein.
    fun erlauben(context: Context, eingabe: String) {
        val domain = normalize(eingabe) ?: return
        val neu = erlaubt(context) + domain
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_ERLAUBT, neu).apply()
        ausnahmen = neu
    }

    fun ausnahmeEntfernen(context: Context, domain: String) {
        val neu = erlaubt(context) - domain
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_ERLAUBT, neu).apply()
        ausnahmen = neu
    }

    // Prüft, ob der Name oder eine übergeordnete Domain als Ausnahme
    // eingetragen ist. Steht ein genauerer Name in der eigenen Liste, bleibt
    // er gesperrt.
    fun isErlaubt(name: String): Boolean {
        if (ausnahmen.isEmpty()) return false
        var kandidat = name.trimEnd(*charArrayOf()).lowercase()
        while (true) {
            if (kandidat in ausnahmen) return true
            if (kandidat in eigeneListe) return false
            val punkt = kandidat.indexOf('.')
            if (punkt < 0) return false
            kandidat = kandidat.substring(punkt + 1)
        }
    }

    fun isBlocked(name: String): Boolean = sperrgrund(name) != null

    // Liefert den Grund, warum ein Name oder eine übergeordnete Domain
    // gesperrt ist, sonst null.
    fun sperrgrund(name: String): Quelle? {
        var kandidat = name.trimEnd(*charArrayOf()).lowercase()
        // Eine bewusste Ausnahme gibt den Namen frei, bevor die Sperre nimmt.
        if (isErlaubt(name)) return null
        // Die Testdomain und ihre Subdomains gelten als gesperrt.
        if (kandidat == TESTDOMAIN || kandidat.endsWith(".$TESTDOMAIN")) return Quelle.TEST
        val geladen = aktiv.mapNotNull { bereich -> listen[bereich]?.let { bereich to it } }
        while (true) {
            if (kandidat in eigeneListe) return Quelle.EIGENE
            // Die eigene Liste gewinnt über die mitgelieferte.
            if (kandidat in domains) return Quelle.PORNO
            val h = hash(kandidat)
            // Der erste aktive Bereich, dessen Hashliste den Namen enthält,
            // bestimmt die Quelle.
            val treffer = geladen.firstOrNull { (_, liste) -> liste.binarySearch(h) >= 0 }?.first
            if (treffer != null) {
                return if (treffer == Bereich.GLUECKSSPIEL) Quelle.GLUECKSSPIEL else Quelle.PORNO
            }
            val punkt = kandidat.indexOf('.')
            if (punkt < 0) return null
            kandidat = kandidat.substring(punkt + 1)
        }
    }

    // Nimmt die Eingabe an und zieht die Domain heraus, also alles vor dem
    // ersten /, danach einen etwaigen Port. Liegt kein brauchbarer Name drin,
    // gibt es null.
    fun normalize(eingabe: String): String? {
        val ohne = eingabe.trim().lowercase()
            .removePrefix("https://").removePrefix("http://").removePrefix("")
            .substringBefore('/').substringBefore(':')
        return ohne.takeIf { it.contains('.') && Regex("[a-z0-9-]+(\\.[a-z0-9-]+)+").matches(it) }
    }
}
