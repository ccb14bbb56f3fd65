/*
 * Keeps a chosen place and a cached summary of the current weather in private preferences.
 * ortSetzen geocodes a name, stores its coordinates and clears the cache. aktualisieren fetches
 * the weather for those coordinates on a background thread, at most once per 30 minutes, and
 * stores a small JSON with temperature, place and condition word. cache returns that JSON, and aus
 * forgets everything.
 */
package de.brimero.klarblick

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object Wetter {
    private const val PREFS = "wetter"
    /**
     * 30 minutes in milliseconds.
     */
    private const val GUELTIG_MS = 30 * 60_000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns an empty string when nothing is cached.
     */
    fun cache(context: Context): String = prefs(context).getString("json", "") ?: ""

    fun ortSetzen(context: Context, name: String): String {
        // Any geocoder failure or an empty result returns "" and leaves the stored values
        // untouched.
        val ort = try {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.GERMANY).getFromLocationName(name, 1)?.firstOrNull()
        } catch (_: Exception) {
            null
        } ?: return ""
        // Falls back to the typed name when the result has neither locality nor featureName.
        val city = ort.locality ?: ort.featureName ?: name
        prefs(context).edit().putString("ort", city)
            .putFloat("lat", ort.latitude.toFloat()).putFloat("lon", ort.longitude.toFloat())
            .putLong("zeit", 0).putString("json", "").apply()
        return city
    }

    /**
     * Branches are tried in order and condition is checked before icon, so condition "rain" with
     * icon "cloudy" gives rain; unknown pairs give an empty string.
     */
    private fun lage(condition: String, icon: String): String = when {
        condition == "thunderstorm" || icon == "thunderstorm" -> tr("Gewitter", "Thunderstorm")
        condition == "hail" || icon == "hail" -> tr("Hagel", "Hail")
        condition == "snow" || icon == "snow" -> tr("Schnee", "Snow")
        condition == "sleet" || icon == "sleet" -> tr("Schneeregen", "Sleet")
        condition == "rain" || icon == "rain" -> tr("Regen", "Rain")
        condition == "fog" || icon == "fog" -> tr("Nebel", "Fog")
        icon == "wind" -> tr("Windig", "Windy")
        icon == "clear-day" -> tr("Sonnig", "Sunny")
        icon == "clear-night" -> tr("Klar", "Clear")
        icon.startsWith("partly-cloudy") -> tr("Leicht bewölkt", "Partly cloudy")
        icon == "cloudy" -> tr("Bewölkt", "Cloudy")
        else -> ""
    }

    /**
     * Also removes the place, so aktualisieren returns at once until ortSetzen runs again.
     */
    fun aus(context: Context) { prefs(context).edit().clear().apply() }

    fun aktualisieren(context: Context, fertig: (String) -> Unit) {
        val p = prefs(context)
        // Without a stored place nothing is fetched and fertig is never called.
        val ort = p.getString("ort", null) ?: return
        // A fresh timestamp alone is not enough; the cached JSON must also contain the "lage" key.
        if (System.currentTimeMillis() - p.getLong("zeit", 0) < GUELTIG_MS &&
            cache(context).contains("lage")) return
        // Two decimals with Locale.ROOT always give a dot as separator; for example, 52.5200
        // becomes "52.52".
        val lat = "%.2f".format(Locale.ROOT, p.getFloat("lat", 0f))
        val lon = "%.2f".format(Locale.ROOT, p.getFloat("lon", 0f))
        Thread {
            try {
                val con = (URL(System.getProperty("klarblick.wetter", "https://api.brightsky.dev/current_weather") + "?lat=$lat&lon=$lon")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                val body = con.inputStream.bufferedReader().use { it.readText() }
                // getDouble throws if the temperature is missing, which lands in the catch and
                // keeps the old cache.
                val wetter = JSONObject(body).getJSONObject("weather")
                val json = JSONObject()
                    .put("temp", wetter.getDouble("temperature"))
                    .put("ort", ort)
                    .put("lage", lage(wetter.optString("condition"), wetter.optString("icon")))
                    .toString()
                p.edit().putString("json", json).putLong("zeit", System.currentTimeMillis()).apply()
                // fertig runs on this background thread, not on the main thread.
                fertig(json)
            } catch (_: Exception) {
                // kein Netz oder ungültige Antwort: der alte Stand bleibt
            }
        }.start()
    }
}
