/*
 * Stores a waiting time in hours under the key "wartezeit" in private SharedPreferences. stunden
 * and ms read it back clamped to 72..336, verlaengern and setzen write it, and text formats any
 * hour count for display.
 */
package de.brimero.klarblick

import android.content.Context
import android.content.SharedPreferences

/**
 * Einstellbare Wartezeit in Stunden, gespeichert in den SharedPreferences.
 * Der Wert liegt stets zwischen [MIN_STUNDEN] und [MAX_STUNDEN]; ueber
 * [verlaengern] kann er nur erhoeht werden.
 */
object Freigabe {
    private const val PREFS = "freigabe"

    /** Mindestwartezeit in Stunden (72 h). */
    const val MIN_STUNDEN = 72
    /** Maximale Wartezeit in Stunden (14 Tage). */
    const val MAX_STUNDEN = 336
    /** Standardwert in Stunden (4 Tage), solange nichts gespeichert ist. */
    const val EMPFOHLEN_STUNDEN = 96

    /** Waehlbare Stufen fuer den Nutzer (Stunden). */
    val STUFEN = listOf(72, 96, 120, 168, 336)

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Aktuell gewaehlte Wartezeit in Stunden, auf den gueltigen Bereich begrenzt. */
    fun stunden(c: Context): Int =
        prefs(c).getInt("wartezeit", EMPFOHLEN_STUNDEN).coerceIn(MIN_STUNDEN, MAX_STUNDEN)

    /** Wartezeit in Millisekunden. */
    fun ms(c: Context): Long = stunden(c).toLong() * 3600L * 1000L

    /**
     * Verlaengert die Wartezeit auf [h] Stunden. Zuruecknehmen ist NICHT erlaubt —
     * die Wartezeit kann nur verlaengert, nicht verkuerzt werden.
     * Liefert true bei Erfolg, false bei unzulaessigem Wert.
     */
    fun verlaengern(c: Context, h: Int): Boolean {
        if (h !in MIN_STUNDEN..MAX_STUNDEN) return false
        // The comparison uses the clamped value, so an out-of-range stored entry counts as its
        // nearest bound.
        val aktuell = stunden(c)
        // Equal values pass, so writing the current value again returns true.
        if (h < aktuell) return false
        prefs(c).edit().putInt("wartezeit", h).apply()
        return true
    }

    /** Setzt die Wartezeit direkt, sofern [h] im gueltigen Bereich liegt. */
    fun setzen(c: Context, h: Int) {
        // Unlike verlaengern, this writes any in-range value without comparing it to the stored
        // one. Out-of-range values are dropped without any signal.
        if (h in MIN_STUNDEN..MAX_STUNDEN) {
            prefs(c).edit().putInt("wartezeit", h).apply()
        }
    }

    /**
     * Text fuer die Anzeige — z. B. "5 Tage (120 Stunden)" fuer volle Tage ab 120 h,
     * sonst "96 Stunden". Nutzt [tr], also die Geraetesprache.
     */
    fun text(h: Int): String {
        // For example, 168 gives "7 Tage (168 Stunden)", while 96 (a whole 4 days but below 120)
        // and 100 take the plain hours form.
        return if (h % 24 == 0 && h >= 120) {
            val t = h / 24
            tr("$t Tage ($h Stunden)", "$t days ($h hours)")
        } else {
            tr("$h Stunden", "$h hours")
        }
    }
}
