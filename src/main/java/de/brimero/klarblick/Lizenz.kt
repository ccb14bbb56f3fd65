/*
 * Checks signed license keys and tracks whether the key in use has been revoked. pruefen
 * Base32-decodes a key, checks an ECDSA signature over its first six bytes, and reads the license
 * kind and serial number from them. eintragen stores the key. aktuell re-runs that check on every
 * call and also rejects a serial recorded as revoked. sperrlistePruefen downloads a JSON block
 * list on a background thread and records a match in the same preferences that aktuell reads, so a
 * revocation takes effect on the next aktuell call.
 */
package de.brimero.klarblick

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Lizenzschlüssel fürs Bezahl-Feature. Der Schlüssel ist ein signierter Code; das Handy prüft die
 * Signatur mit dem öffentlichen Schlüssel. Eine Seriennummer dahinter ermöglicht das Sperren von
 * Lizenzen über eine Sperrliste.
 */
object Lizenz {
    private const val PREFS = "lizenz"
    private const val SPERRLISTE = "https://lizenzen.example/wp-json/lizenzdienst/v1/gesperrt"
    /**
     * Minimum gap between block-list downloads: 24 h = 86,400,000 ms.
     */
    private const val ABSTAND_MS = 24L * 60 * 60 * 1000
    /**
     * Block-list checks stop once this long has passed since activation: 120 days = 10,368,000,000
     * ms.
     */
    private const val PRUEFZEIT_MS = 120L * 24 * 60 * 60 * 1000
    /**
     * A character's index in this alphabet is its 5-bit value.
     */
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val OEFFENTLICH =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEb9xaeN6Bq61TQX3lucaa9oFNREDwX0Jj8GkD57ZNpb9jglzezwFHAT0aLJMJyD2X/wiaQNZaBCf3Na3pWoVG/w=="

    enum class Art(private val titelDe: String, private val titelEn: String) {
        KAUF("Vollversion", "Full version"),
        BETA("Beta", "Beta"),
        BEGLEITER("Begleiter-Lizenz", "Companion license");

        val titel get() = tr(titelDe, titelEn)
    }

    /**
     * nummer is the unsigned 32-bit serial from key bytes 2–5, so it lies in 0..4,294,967,295.
     */
    data class Daten(val art: Art, val nummer: Long)

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Die eingetragene, gültige Lizenz (oder null). Beta-Lizenzen werden nie als widerrufen behandelt. */
    fun aktuell(c: Context): Daten? {
        val schluessel = prefs(c).getString("schluessel", null) ?: return null
        val daten = pruefen(schluessel) ?: return null
        /**
         * Only one revoked serial is stored, so a key with any other serial is not affected by it.
         */
        if (daten.art != Art.BETA && daten.nummer == prefs(c).getLong("widerrufen", -1L)) return null
        return daten
    }

    fun gueltig(c: Context): Boolean = aktuell(c) != null

    /** Nimmt einen eingegebenen Schlüssel entgegen. Liefert die Daten oder null bei Fehler. */
    fun eintragen(c: Context, eingabe: String): Daten? {
        val daten = pruefen(eingabe) ?: return null
        val p = prefs(c)
        // The activation time is reset only when the serial changes, so re-entering the same key
        // keeps the original start of the 120-day window.
        if (p.getLong("aktiviert_nr", -1L) != daten.nummer) {
            p.edit().putLong("aktiviert_nr", daten.nummer)
                .putLong("aktiviert_zeit", System.currentTimeMillis()).apply()
        }
        // Stores the trimmed raw text, not the normalized form; pruefen normalizes it again on
        // every read.
        p.edit().putString("schluessel", eingabe.trim()).apply()
        return daten
    }

    /** Gleicht höchstens einmal am Tag die Liste gesperrter Lizenzen ab. Bei einem Widerruf wird `widerrufen` aufgerufen. */
    fun sperrlistePruefen(c: Context, widerrufen: () -> Unit) {
        val p = prefs(c)
        val daten = aktuell(c)?.takeIf { it.art != Art.BETA } ?: return
        val jetzt = System.currentTimeMillis()
        // Starts the activation clock now if no time is stored for this serial.
        if (p.getLong("aktiviert_nr", -1L) != daten.nummer) {
            p.edit().putLong("aktiviert_nr", daten.nummer).putLong("aktiviert_zeit", jetzt).apply()
        }
        // A missing activation time counts as zero time elapsed.
        val seit = jetzt - p.getLong("aktiviert_zeit", jetzt)
        if (seit > PRUEFZEIT_MS) return
        // sperrliste_zeit is written only after the response parses, so a failed download is
        // retried on the next call instead of waiting a day.
        if (jetzt - p.getLong("sperrliste_zeit", 0L) < ABSTAND_MS) return
        Thread {
            try {
                val verbindung = URL(SPERRLISTE).openConnection() as HttpURLConnection
                verbindung.connectTimeout = 5000
                verbindung.readTimeout = 5000
                verbindung.useCaches = false
                val text = verbindung.inputStream.bufferedReader().use { it.readText() }
                val gesperrt = JSONObject(text).getJSONArray("gesperrt")
                p.edit().putLong("sperrliste_zeit", System.currentTimeMillis()).apply()
                for (i in 0 until gesperrt.length()) {
                    if (gesperrt.getLong(i) == daten.nummer) {
                        p.edit().putLong("widerrufen", daten.nummer).apply()
                        // The callback runs on this background thread, not on the caller's thread.
                        widerrufen()
                        break
                    }
                }
            } catch (e: Exception) {
                // kein Netz oder Fehler: nichts ändern
            }
        }.start()
    }

    fun pruefen(eingabe: String): Daten? {
        // Upper-cases the input, drops every character outside A–Z and 2–7 (spaces, dashes, and
        // also 0, 1, 8, 9), then removes a leading GW.
        val nur = eingabe.uppercase().replace(Regex("[^A-Z2-7]"), "").removePrefix("GW")
        val daten = base32(nur) ?: return null
        // Expected layout: byte 0 = 1, byte 1 = Art ordinal, bytes 2–5 = serial, 6–37 = r, 38–69 =
        // s. 70 bytes need exactly 112 Base32 characters (560 bits).
        if (daten.size != 70 || daten[0] != 1.toByte()) return null
        // Ordinal 0 is KAUF, 1 is BETA and 2 is BEGLEITER; any other value, including a negative
        // byte, rejects the key. Reordering Art would change what existing keys mean.
        val art = Art.entries.getOrNull(daten[1].toInt()) ?: return null
        return try {
            val schluessel = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(OEFFENTLICH, Base64.NO_WRAP)))
            val pruefer = Signature.getInstance("SHA256withECDSA")
            pruefer.initVerify(schluessel)
            // Only the six header bytes are signed.
            pruefer.update(daten, 0, 6)
            // The raw r and s values are wrapped in DER because SHA256withECDSA verification
            // expects that encoding.
            if (!pruefer.verify(der(daten.copyOfRange(6, 38), daten.copyOfRange(38, 70)))) return null
            var nummer = 0L
            // Big-endian and unsigned: bytes 00 00 01 02 give 258.
            for (b in daten.copyOfRange(2, 6)) nummer = (nummer shl 8) or (b.toLong() and 0xffL)
            Daten(art, nummer)
        } catch (e: Exception) {
            null
        }
    }

    /** Dekodiert unpaddiertes Base32. */
    private fun base32(text: String): ByteArray? {
        val ausgabe = ByteArrayOutputStream()
        var puffer = 0
        var bits = 0
        for (zeichen in text) {
            val wert = ALPHABET.indexOf(zeichen)
            // Lowercase letters or padding make decoding fail, which is why pruefen upper-cases
            // and filters first.
            if (wert < 0) return null
            puffer = (puffer shl 5) or wert
            bits += 5
            // A byte is emitted each time 8 bits have been collected; fewer than 8 leftover bits
            // at the end are dropped.
            if (bits >= 8) {
                bits -= 8
                ausgabe.write((puffer shr bits) and 0xff)
            }
        }
        return ausgabe.toByteArray()
    }

    private fun derZahl(rohr: ByteArray): ByteArray {
        // This gives the minimal signed big-endian form. Leading zeros vanish, and 0x00 is
        // prepended when the top bit is set, so 32 bytes starting with 0x80 become 33.
        val inhalt = BigInteger(1, rohr).toByteArray()
        // INTEGER tag 0x02 with a one-byte length, which is enough for at most 33 content bytes.
        return byteArrayOf(0x02, inhalt.size.toByte()) + inhalt
    }

    private fun der(r: ByteArray, s: ByteArray): ByteArray {
        val inhalt = derZahl(r) + derZahl(s)
        // SEQUENCE tag 0x30; the content is at most 70 bytes, so a short-form length fits.
        return byteArrayOf(0x30, inhalt.size.toByte()) + inhalt
    }
}
