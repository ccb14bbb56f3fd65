/*
 * Guards the app with a fixed code whose PBKDF2 hash, never the code itself, sits in private
 * SharedPreferences, together with a hashed recovery code. setzen authorises the change by the old
 * code or an open reset window, then stores new hashes or removes both. codePruefen and the
 * 24-hour timer (resetStarten, resetFrei) open that window without the old code. Any successful
 * setzen clears both time keys, so a granted window ends with the next change.
 */
package de.brimero.klarblick

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Optionaler Sichtschutz mit FESTEM Code (kein Zeit-OTP).
 *
 * Gespeichert wird NUR ein langsamer, gesalzener PBKDF2-Hash – nie der Code
 * selbst, zum Vergleichen wird neu berechnet und konstant-zeitig geprüft.
 * Auch die Wiederherstellung ist ein fester Code (z. B. K7P2-H9QM-VNT4),
 * gespeichert ebenfalls nur als Hash.
 *
 * Der Hash schützt, falls die Prefs-Datei gezogen wird (kein Klartext, viele
 * PBKDF2-Runden bremsen das Brute-Force-Raten).
 */
object Passwort {

    /**
     * Result of setzen: Gesetzt carries the plain recovery code, which exists only in this return
     * value.
     */
    sealed class Ergebnis {
        data class Gesetzt(val code: String) : Ergebnis()
        object ENTFERNT : Ergebnis()
        object ZU_KURZ  : Ergebnis()
        object FALSCH   : Ergebnis()
    }

    private const val PREFS = "einstellungen"
    private const val KEY = "passwort"
    private const val KEY_CODE = "wiederherstellung"
    private const val KEY_RESET_AB = "pinResetAb"
    private const val KEY_FREI_BIS = "pinFreiBis"
    private const val FREI_MS = 15 * 60_000L          // 15 Min. Einmalfreigabe
    private const val RESET_MS = 24 * 3_600_000L      // 24 h bis Zurücksetzen
    private const val ITERATIONEN = 50_000             // langsam = Brute-Force-Bremse

    // Zweitalphabet ohne verwechselbare Zeichen (0/O, 1/I/L).
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    private fun prefs(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Ist ein Passwort eingerichtet? (Hash gespeichert) */
    fun gesetzt(c: Context): Boolean =
        prefs(c).getString(KEY, null) != null

    /**
     * PBKDF2-HMAC-SHA256 with 50,000 rounds and a 256-bit key gives a 32-byte hash; clearPassword
     * wipes the char copy held by the spec.
     */
    private fun ableiten(pw: String, salz: ByteArray): ByteArray {
        val spec = PBEKeySpec(pw.toCharArray(), salz, ITERATIONEN, 256)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val hash = f.generateSecret(spec).encoded
        spec.clearPassword()
        return hash
    }

    // Gespeichertes Format: "saltB64:hashB64" (beides Base64).
    private fun hashen(wert: String): String {
        // A fresh 16-byte salt per call means the same input never hashes alike twice, so checking
        // must re-derive with the stored salt.
        val salz = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = ableiten(wert, salz)
        val b64 = Base64.NO_WRAP
        return "${Base64.encodeToString(salz, b64)}:${Base64.encodeToString(hash, b64)}"
    }

    private fun vergleichen(gespeichert: String, pw: String): Boolean {
        if (pw.isEmpty()) return false
        return try {
            // A stored string without a colon fails on destructuring and a bad Base64 part fails
            // on decoding; the catch turns both into false.
            val (s, h) = gespeichert.split(":").map { Base64.decode(it, Base64.NO_WRAP) }
            // isEqual compares without stopping at the first differing byte.
            MessageDigest.isEqual(ableiten(pw, s), h)
        } catch (e: Exception) { false }
    }

    /** Passt der eingegebene Code? Bei Fehlversuch deutliche Pause (Brute-Force-Bremse). */
    fun pruefen(c: Context, pw: String): Boolean {
        // With no hash stored every input passes, including an empty one.
        val gespeichert = prefs(c).getString(KEY, null) ?: return true  // nichts gesetzt
        val ok = vergleichen(gespeichert, pw)
        // Each miss blocks the calling thread for one second.
        if (!ok) Thread.sleep(1000)
        return ok
    }

    /**
     * Ändern/Setzen. Mit vorhandenem Code muss [alt] stimmen, außer [resetFrei]
     * ist aktiv. Leeres [neu] entfernt.
     * Ein NEU gesetzter Code bekommt einen frischen Wiederherstellungs-Code.
     */
    fun setzen(c: Context, alt: String, neu: String): Ergebnis {
        val istGesetzt = gesetzt(c)
        // Without a stored code no old code is asked for; an open window skips the check,
        // otherwise a wrong alt costs the one-second pause.
        if (istGesetzt && !resetFrei(c) && !pruefen(c, alt)) return Ergebnis.FALSCH
        // Length is checked only after authorisation: "abc" gives ZU_KURZ, "" removes, "abcd" is
        // accepted.
        if (neu.isNotEmpty() && neu.length < 4) return Ergebnis.ZU_KURZ
        // Both time keys go in every successful path, so a started timer or open window ends here.
        val e = prefs(c).edit().remove(KEY_RESET_AB).remove(KEY_FREI_BIS)
        if (neu.isEmpty()) {
            // Dropping the recovery hash too makes codePruefen return false afterwards.
            e.remove(KEY).remove(KEY_CODE).apply()
            return Ergebnis.ENTFERNT
        }
        val code = neuerCode()
        e.putString(KEY, hashen(neu))
            .putString(KEY_CODE, hashen(code))
            .apply()
        return Ergebnis.Gesetzt(code)
    }

    /** Erzeugt einen neuen Wiederherstellungs-Code (XXXX-XXXX-XXXX). */
    private fun neuerCode(): String {
        val rnd = SecureRandom()
        // Twelve draws from the 31-character alphabet.
        val roh = (1..12).map { ALPHABET[rnd.nextInt(ALPHABET.length)] }
        // Groups of four joined by hyphens, e.g. K7P2, H9QM, VNT4 become K7P2-H9QM-VNT4.
        return roh.chunked(4).joinToString("-") { it.joinToString("") }
    }

    /** Wiederherstellungs-Code neu erzeugen, wenn ein Passwort gesetzt ist. Gibt den neuen zurück. */
    fun codeErneuern(c: Context): String? {
        if (!gesetzt(c)) return null
        val code = neuerCode()
        prefs(c).edit().putString(KEY_CODE, hashen(code)).apply()
        return code
    }

    /**
     * Wiederherstellungs-Code prüfen. Akzeptiert den Code mit oder ohne die
     * Bindestriche und ungeachtet der Groß/Kleinschreibung. Bei Erfolg greift
     * die 15-Min.-Freigabe (App ohne Passwortfrage öffnen). Bei Fehlversuch Pause.
     */
    fun codePruefen(c: Context, eingabe: String): Boolean {
        val gespeichert = prefs(c).getString(KEY_CODE, null) ?: return false
        // Anything outside the alphabet is dropped: "k7p2 h9qm-vnt4" becomes "K7P2H9QMVNT4", then
        // "K7P2-H9QM-VNT4", matching the stored format.
        val roh = eingabe.uppercase().filter { it in ALPHABET }
        val normal = roh.chunked(4).joinToString("-")   // gleiches Format wie beim Erzeugen
        val ok = vergleichen(gespeichert, normal)
        // Success opens the release window instead of returning the old code.
        if (ok) freigeben(c) else Thread.sleep(1000)
        return ok
    }

    // --- Freigaben ---------------------------------------------------------

    /** 15 Min. Einmalfreigabe (nach korrektem Wiederherstellungs-Code). */
    fun freigeben(c: Context) {
        prefs(c).edit().putLong(KEY_FREI_BIS, System.currentTimeMillis() + FREI_MS).apply()
    }

    /** Startet den 24-h-Zurücksetzen-Timer. */
    fun resetStarten(c: Context) {
        prefs(c).edit().putLong(KEY_RESET_AB, System.currentTimeMillis() + RESET_MS).apply()
    }

    /**
     * Clears only the timer; an open release window stays.
     */
    fun resetAbbrechen(c: Context) {
        prefs(c).edit().remove(KEY_RESET_AB).apply()
    }

    /** Ablaufzeit des Zurücksetzen-Timers oder 0, wenn nicht gestartet. */
    fun resetAb(c: Context): Long = prefs(c).getLong(KEY_RESET_AB, 0L)

    /**
     * true = darf ohne Passwortfrage geändert werden: durch Wiederherstellungs-Code
     * oder abgelaufenen 24-h-Timer (nur bei automatischer Uhrzeit).
     */
    fun resetFrei(c: Context): Boolean {
        val jetzt = System.currentTimeMillis()
        // The release window is checked first and needs no clock condition.
        if (jetzt < prefs(c).getLong(KEY_FREI_BIS, 0L)) return true
        val ab = resetAb(c)
        // ab > 0 means the timer was started; it also needs Schutz.autoZeit to hold.
        return ab > 0 && jetzt >= ab && Schutz.autoZeit(c)
    }
}
