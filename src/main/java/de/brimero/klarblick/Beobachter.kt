/*
 * Keeps the partner (Beobachter) who releases loosening changes. Only a key derived from the
 * partner's secret word is stored, never the word. A request code "<geraet>-<zeichen>-<nummer>"
 * goes to the partner; the partner page derives the same key from the secret word (PBKDF2 with the
 * device id as salt) and returns HMAC-SHA256(key, code, plus "|param" when the action binds to
 * its parameter) as eight digits, which pruefen checks.
 */
package de.brimero.klarblick

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Der Beobachter: ein Mensch, der Lockerungen per Freischaltcode freigibt. */
object Beobachter {
    /**
     * Sicherung opens this same preferences file by its name "beobachter", so both places must
     * keep the same name.
     */
    private const val PREFS = "beobachter"
    /**
     * Five wrong codes in a row start a lock of SPERRE_MS, which is 60 × 60,000 = 3,600,000 ms,
     * one hour.
     */
    private const val MAX_VERSUCHE = 5
    private const val SPERRE_MS = 60 * 60_000L
    /**
     * 86,400,000 ms is 24 hours: how long a release stays usable after its waiting time has ended.
     */
    private const val GUELTIG_NACH_MS = 86_400_000L
    /**
     * The partner page has to use the same iteration count and the same salt, or it derives a
     * different key and none of its codes match.
     */
    private const val ITERATIONEN = 100_000
    /**
     * 31 characters: A to Z without I, L and O, plus the digits 2 to 9.
     */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /**
     * zeichen goes into the request code and the stored request, so it must be unique; von returns
     * the first match. If bindet is true, the parameter is added to the HMAC text, so a code for
     * one parameter does not work for another.
     */
    enum class Aktion(val zeichen: Char, private val titelDe: String, private val titelEn: String, val bindet: Boolean) {
        EINTRAG('E', "Eintrag entfernen", "Remove entry", true),
        BEREICH('B', "Bereich abschalten", "Turn off category", true),
        PAUSE('P', "Schutz pausieren", "Pause protection", true),
        WECHSEL('W', "Beobachter wechseln", "Change partner", false),
        ENTFERNEN('D', "Schutz abschalten oder App entfernen", "Switch off protection or remove app", false),
        AUSNAHME('A', "Ausnahme erlauben", "Allow exception", true),
        WARTEZEIT('Z', "Wartezeit verkürzen", "Shorten waiting time", true),
        BROWSERPAUSE('S', "Browserpause verkürzen", "Shorten browser pause", true),
        PIN('C', "PIN zurücksetzen", "Reset PIN", false),
        PROTOKOLL('L', "Sperrprotokoll verkürzen", "Shorten block log", true),
        TEST('T', "Probelauf", "Test run", false);

        val titel get() = tr(titelDe, titelEn)

        companion object {
            fun von(zeichen: Char): Aktion? = entries.firstOrNull { it.zeichen == zeichen }
        }
    }

    /**
     * nummer is a six-digit string. param is not part of the code the partner sees, but it enters
     * the HMAC when the action binds it.
     */
    data class Anfrage(val aktion: Aktion, val param: String, val nummer: String) {
        /**
         * For example, device "ABC234", PAUSE and number "004217" give "ABC234-P-004217".
         */
        fun code(geraet: String) = "$geraet-${aktion.zeichen}-$nummer"
    }

    sealed class Ergebnis {
        /**
         * minuten is param read as an Int, or 0 when param is not a number. rest is the number of
         * tries left before the lock, and bis is the lock's end in epoch milliseconds.
         */
        data class Ok(val anfrage: Anfrage, val minuten: Int) : Ergebnis()
        data class Falsch(val rest: Int) : Ergebnis()
        data class Gesperrt(val bis: Long) : Ergebnis()
        object KeineAnfrage : Ergebnis()
        object KeineAutoZeit : Ergebnis()
    }

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun eingerichtet(c: Context) = prefs(c).contains("schluessel")
    fun name(c: Context) = prefs(c).getString("name", "") ?: ""
    fun mail(c: Context) = prefs(c).getString("mail", "") ?: ""

    /** Geräte-ID, einmal erzeugt und dann fest; sie beginnt jeden Anfragecode. */
    @Synchronized
    fun geraet(c: Context): String {
        // The device id is the PBKDF2 salt, so a new id would make the stored key useless.
        // @Synchronized keeps two first calls from creating two different ids.
        prefs(c).getString("geraet", null)?.let { return it }
        val rnd = SecureRandom()
        // Six characters from 31 give 31^6, about 887 million, possible ids.
        val neu = (1..6).map { ALPHABET[rnd.nextInt(ALPHABET.length)] }.joinToString("")
        prefs(c).edit().putString("geraet", neu).apply()
        return neu
    }

    fun probelaufGemacht(c: Context) = prefs(c).getBoolean("probelauf", false)
    fun probelaufOk(c: Context) = prefs(c).edit().putBoolean("probelauf", true).apply()

    /** Speichert nur den aus dem Geheimwort abgeleiteten Schlüssel. */
    fun einrichten(c: Context, name: String, mail: String, geheim: CharArray) {
        val spec = PBEKeySpec(geheim, geraet(c).toByteArray(), ITERATIONEN, 256)
        val schluessel = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // This clears only the spec's copy of the password; the caller still owns the geheim array
        // and must clear it.
        spec.clearPassword()
        // Name, mail and key are replaced together, and the test-run flag goes back to false, so a
        // new partner needs a new test run. An open request and any lock stay as they are.
        prefs(c).edit().putString("name", name).putString("mail", mail)
            .putString("schluessel", Base64.encodeToString(schluessel, Base64.NO_WRAP))
            .putBoolean("probelauf", false).apply()
    }

    fun entfernen(c: Context) {
        // The device id, the failure counter, the lock and any pending release are left in place.
        prefs(c).edit().remove("name").remove("mail").remove("schluessel").remove("probelauf")
            .remove("anfrage").apply()
    }

    fun neueAnfrage(c: Context, aktion: Aktion, param: String): Anfrage {
        // nextInt(1_000_000) gives 0 to 999,999, zero-padded to six digits, so 42 becomes
        // "000042".
        val nummer = "%06d".format(SecureRandom().nextInt(1_000_000))
        // Only one request is stored; a new one replaces the old one, and codes for the old one
        // stop matching. param comes last so that a tab inside it survives the split with limit 3.
        prefs(c).edit().putString("anfrage", "${aktion.zeichen}\t$nummer\t$param").apply()
        return Anfrage(aktion, param, nummer)
    }

    fun offeneAnfrage(c: Context): Anfrage? {
        val teile = (prefs(c).getString("anfrage", null) ?: return null).split('\t', limit = 3)
        // A damaged or incomplete record, or an unknown action character, counts as having no open
        // request.
        if (teile.size < 3) return null
        val aktion = Aktion.von(teile[0].firstOrNull() ?: return null) ?: return null
        return Anfrage(aktion, teile[2], teile[1])
    }

    /** Der Freischaltcode zu einer Anfrage: acht Ziffern aus HMAC-SHA256. */
    private fun freischaltcode(schluessel: ByteArray, code: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(schluessel, "HmacSHA256"))
        val h = mac.doFinal(code.toByteArray())
        // Takes the first four HMAC bytes with the top bit cleared, which gives 0 to 2^31−1. For
        // example, bytes 12 34 56 78 (hex) give 305,419,896; mod 10^8 that is 5,419,896, shown as
        // "05419896".
        val zahl = ((h[0].toLong() and 0x7f) shl 24) or ((h[1].toLong() and 0xff) shl 16) or
            ((h[2].toLong() and 0xff) shl 8) or (h[3].toLong() and 0xff)
        return "%08d".format(zahl % 100_000_000L)
    }

    /** Ende der Sperre nach zu vielen Fehlversuchen, 0 wenn keine läuft. */
    fun gesperrtBis(c: Context): Long =
        prefs(c).getLong("gesperrtBis", 0L).takeIf { it > System.currentTimeMillis() } ?: 0L

    /**
     * The checks run in this order: no open request; a stored lock while automatic time is off; a
     * lock still running; then the code itself. A stored lock end stays stored after it has
     * passed, until a code succeeds, so automatic time is still required until then.
     */
    fun pruefen(c: Context, eingabe: String): Ergebnis {
        val p = prefs(c)
        val anfrage = offeneAnfrage(c) ?: return Ergebnis.KeineAnfrage
        // Eine Sperre läuft nur mit automatischer Uhrzeit sicher ab.
        if (p.getLong("gesperrtBis", 0L) > 0L && !Schutz.autoZeit(c)) return Ergebnis.KeineAutoZeit
        gesperrtBis(c).takeIf { it > 0 }?.let { return Ergebnis.Gesperrt(it) }
        // With no stored key this decodes to an empty array, and the isNotEmpty check on the next
        // lines then rejects every input.
        val schluessel = Base64.decode(p.getString("schluessel", "") ?: "", Base64.NO_WRAP)
        // For example, WARTEZEIT with param "2" signs "ABC234-Z-004217|2", while TEST signs only
        // "ABC234-Z-004217".
        val text = anfrage.code(geraet(c)) + if (anfrage.aktion.bindet) "|" + anfrage.param else ""
        val soll = freischaltcode(schluessel, text)
        // Anything that is not a digit is dropped, so "0541 9896" and "0541-9896" both match
        // "05419896".
        val ist = eingabe.filter { it.isDigit() }
        if (schluessel.isNotEmpty() && MessageDigest.isEqual(soll.toByteArray(), ist.toByteArray())) {
            // A correct code uses up the request, so the same code cannot be used twice. It also
            // resets the failure counter and the lock.
            p.edit().remove("anfrage").remove("fehler").remove("gesperrtBis").apply()
            return Ergebnis.Ok(anfrage, anfrage.param.toIntOrNull() ?: 0)
        }
        val fehler = p.getInt("fehler", 0) + 1
        // The fifth wrong input in a row locks checking and sets the counter back to 0; the fourth
        // still returns Falsch(1).
        if (fehler >= MAX_VERSUCHE) {
            val bis = System.currentTimeMillis() + SPERRE_MS
            p.edit().putInt("fehler", 0).putLong("gesperrtBis", bis).apply()
            return Ergebnis.Gesperrt(bis)
        }
        p.edit().putInt("fehler", fehler).apply()
        return Ergebnis.Falsch(MAX_VERSUCHE - fehler)
    }

    /** Laufende Wartezeit-Freigabe: Aktion, Parameter und Zeitpunkt, ab dem sie gilt. */
    fun notfall(c: Context): Triple<Aktion, String, Long>? {
        val p = prefs(c)
        val aktion = Aktion.von(p.getString("notfallAktion", null)?.firstOrNull() ?: return null) ?: return null
        // notfallBis is when the waiting time ends. A release whose action character is missing or
        // unknown is reported as none.
        val bis = p.getLong("notfallBis", 0L)
        // 24 Stunden nach Ablauf der Wartezeit verfällt die Freigabe.
        if (System.currentTimeMillis() > bis + GUELTIG_NACH_MS) { notfallAbbrechen(c); return null }
        return Triple(aktion, p.getString("notfallParam", "") ?: "", bis)
    }

    fun notfallStarten(c: Context, aktion: Aktion, param: String) {
        // Only one release can wait at a time; starting a new one overwrites the action, parameter
        // and end time of the old one.
        prefs(c).edit().putString("notfallAktion", aktion.zeichen.toString()).putString("notfallParam", param)
            .putLong("notfallBis", System.currentTimeMillis() + Freigabe.ms(c)).apply()
    }

    fun notfallAbbrechen(c: Context) {
        prefs(c).edit().remove("notfallAktion").remove("notfallParam").remove("notfallBis").apply()
    }
}
