/*
 * Checks for a newer release. pruefen downloads the JSON on a background thread at most once per
 * ABSTAND_MS and stores the raw text and the time in the private "update" preferences. Later,
 * verfuegbar parses the stored text and compares its versionCode with the installed one. setzen
 * clears the stored text and resets the time to zero, so the next pruefen downloads again straight
 * away.
 */
package de.brimero.klarblick

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Die Update-Prüfung: holt eine kleine version.json vom Server und
 * merkt sich die Antwort; abschaltbar über [setzen].
 */
object Update {
    private const val PREFS = "update"
    private const val ADRESSE =
        "https://update-server.example/app/version.json"
    private const val SEITE = "https://update-server.example/"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     */
    private const val ABSTAND_MS = 24L * 60 * 60 * 1000

    class Version(val code: Long, val name: String, val neu: String, val link: String)

    private fun prefs(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun an(c: Context) = prefs(c).getBoolean("an", true)

    fun setzen(c: Context, an: Boolean) {
        // Zeit und gespeicherte Antwort zurücksetzen, damit neu geprüft wird.
        prefs(c).edit().putBoolean("an", an).putLong("zeit", 0L)
            .putString("json", "").apply()
    }

    private fun eigeneVersion(c: Context): Long {
        val info = c.packageManager.getPackageInfo(c.packageName, 0)
        // longVersionCode is read from API 28 on. Older versions fall back to the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /** Eine neuere Version, falls die letzte Prüfung eine gefunden hat. */
    fun verfuegbar(c: Context): Version? {
        if (!an(c)) return null
        return try {
            // An empty stored string makes JSONObject throw, and the catch below turns that into
            // null.
            val json = JSONObject(prefs(c).getString("json", "") ?: "")
            val code = json.getLong("versionCode")
            // If the stored code is 42 and the installed code is 42, there is no update.
            if (code <= eigeneVersion(c)) null else Version(
                code,
                json.getString("versionName"),
                tr(json.optString("neu_de"), json.optString("neu_en")),
                json.optString("link")
                    .takeIf { it.startsWith(SEITE) } ?: SEITE,
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Holt im Hintergrund, höchstens einmal am Tag. */
    fun pruefen(c: Context, fertig: () -> Unit) {
        val prefs = prefs(c)
        if (!an(c)) return
        // After setzen the time is 0, so the difference is far above one day and the check runs.
        if (System.currentTimeMillis() - prefs.getLong("zeit", 0L) < ABSTAND_MS) return
        Thread {
            try {
                val verbindung = URL(System.getProperty("klarblick.update", ADRESSE)).openConnection() as HttpURLConnection
                verbindung.connectTimeout = 5000
                verbindung.readTimeout = 5000
                verbindung.useCaches = false
                val json = verbindung.inputStream.bufferedReader().use { it.readText() }
                // This parses only as a check. If versionCode is missing, the exception skips both
                // the store and the timestamp, so the next call retries.
                JSONObject(json).getLong("versionCode")
                prefs.edit().putString("json", json)
                    .putLong("zeit", System.currentTimeMillis()).apply()
                // fertig runs on this background thread and only after the answer has been stored.
                fertig()
            } catch (_: Exception) {
                // Fehler werden still übergangen.
            }
        }.start()
    }
}
