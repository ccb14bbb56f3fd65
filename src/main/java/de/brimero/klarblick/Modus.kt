/*
 * Stores and reads the chosen app mode in the einstellungen preferences under the key modus. get
 * compares the stored string with each entry's id and falls back to RUHE when nothing is stored or
 * no id matches. set writes the id with apply.
 */
package de.brimero.klarblick

import android.content.Context

/**
 * Drei Betriebsarten der App. Die gewählte wird in den Einstellungen gespeichert; ohne Auswahl gilt RUHE.
 */
enum class Modus(val id: String, private val titelDe: String, private val titelEn: String) {
    RUHE("ruhe", "Landschaft: wirkt wie ein Sperrbildschirm, 4-mal tippen öffnet die Motivation", "Landscape: looks like a lock screen, tap 4 times to open the motivation page"),
    BEGLEITER("begleiter", "Begleiter: Hinweis, Motivation, Tagebuch, Atemübung", "Companion: notice, motivation, journal, breathing exercise"),
    VERS("vers", "Nur Spruch: ein Inhalt ohne Kommentar", "Quote only: a single piece of content, no commentary");

    val titel get() = tr(titelDe, titelEn)

    companion object {
        private const val PREFS = "einstellungen"
        private const val KEY = "modus"
        fun get(context: Context): Modus {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Matching uses id rather than the enum name, so changing an id makes previously
            // stored choices fall back to RUHE.
            return entries.firstOrNull { it.id == prefs.getString(KEY, null) } ?: RUHE
        }
        fun set(context: Context, modus: Modus) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, modus.id).apply()
        }
    }
}
