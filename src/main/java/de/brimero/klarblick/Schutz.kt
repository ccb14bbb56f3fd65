/*
 * Keeps two time windows in private preferences, a protection pause and a 15-minute permission to
 * remove the app, each stored as start and end timestamps. Both checks only count while Android's
 * automatic date and time is on, and only between the stored start and end. Missing keys read as a
 * start of Long.MAX_VALUE and an end of 0, so nothing stored means the window is closed.
 */
package de.brimero.klarblick

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

/**
 * Zeitgebundene Schutzfunktionen: Pause und Freigabe zum Entfernen der App.
 *
 * Beide gelten nur bei automatischem Datum und Uhrzeit (Schalter "Automatisch"
 * unter Datum & Uhrzeit), weil eine von Hand gestellte Uhr jede Frist umgehen könnte.
 */
object Schutz {

    /** "Automatisch" bei Datum & Uhrzeit an? Ohne das gibt es keine echte Zeit-Sperre. */
    fun autoZeit(c: Context): Boolean =
        Settings.Global.getInt(c.contentResolver, Settings.Global.AUTO_TIME, 0) == 1

    // --- Pause -------------------------------------------------------------

    fun pauseBis(c: Context): Long = prefs(c).getLong("pauseBis", 0L)
    /**
     * The pause counts only with automatic time on and the current time inside [pauseStart,
     * pauseBis).
     */
    fun pausiert(c: Context): Boolean {
        val jetzt = System.currentTimeMillis()
        // Nur mit automatischer Uhrzeit und nur zwischen Start und Ende der Pause;
        // eine Startzeit in der Zukunft zählt nicht.
        return autoZeit(c) &&
            jetzt >= prefs(c).getLong("pauseStart", Long.MAX_VALUE) &&
            jetzt <  pauseBis(c)
    }
    /** "Kurz pausieren": nur mit automatischem Datum wirksam. */
    fun pausieren(c: Context, minuten: Int) {
        val jetzt = System.currentTimeMillis()
        // Example: pausieren(c, 10) at time t stores start t and end t + 600000; multiplying by a
        // Long keeps large minute counts from overflowing Int.
        prefs(c).edit().putLong("pauseStart", jetzt).putLong("pauseBis", jetzt + minuten * 60_000L).apply()
        // Eine laufende Browserpause wird dabei aufgehoben.
        Browserpause.aufheben(c)
    }
    /** "Weiter schützen": hebt eine laufende Pause sofort auf. */
    fun fortsetzen(c: Context) { prefs(c).edit().remove("pauseStart").remove("pauseBis").apply() }

    // --- "App vom Gerät entfernen" ------------------------------------------

    /** Gibt das Entfernen der App ab jetzt für 15 Minuten frei. */
    fun entfernenFreigeben(c: Context) {
        val jetzt = System.currentTimeMillis()
        // The window is 15 × 60000 = 900000 ms from now; calling again restarts it.
        prefs(c).edit().putLong("entfernenStart", jetzt).putLong("entfernenBis", jetzt + 15 * 60_000L).apply()
    }
    /** Liegt die Freigabe zum Entfernen gerade vor (nur mit automatischer Uhrzeit)? */
    fun entfernenFrei(c: Context): Boolean {
        val jetzt = System.currentTimeMillis()
        // Same test as pausiert, with its own keys.
        return autoZeit(c) &&
            jetzt >= prefs(c).getLong("entfernenStart", Long.MAX_VALUE) &&
            jetzt <  prefs(c).getLong("entfernenBis", 0L)
    }

    private const val PREFS = "schutz"

    /**
     * All keys live in one private preferences file named by PREFS.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

}
