/*
 * Switches the launcher icon by keeping one manifest alias enabled per chosen entry and disabling
 * the others. Each entry maps to a component named from the package of Symbol plus "Symbol" and
 * its kennung. aktuell reads the enabled states back, and setzen writes them.
 */
package de.brimero.klarblick

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Das Symbol der App auf dem Startbildschirm: je Symbol ein Aliaseintrag
 * im Manifest, von dem genau einer eingeschaltet ist.
 */
enum class Symbol(
    private val kennung: String,
    private val titelDe: String,
    private val titelEn: String,
) {
    GLOWWARD("GlowWard", "GlowWard", "GlowWard"),
    TAGEBUCH("Tagebuch", "Tagebuch", "Journal"),
    KALENDER("Kalender", "Kalender", "Calendar"),
    NOTIZEN("Notizen", "Notizen", "Notes");

    val titel get() = tr(titelDe, titelEn)

    /**
     * For example, TAGEBUCH resolves to de.brimero.klarblick.SymbolTagebuch.
     */
    private fun komponente(c: Context) =
        ComponentName(c, Symbol::class.java.`package`!!.name + ".Symbol$kennung")

    companion object {
        /** Welches Symbol gilt, sagt der enabled-Status der Einträge. */
        fun aktuell(c: Context): Symbol {
            for (s in entries) {
                val status = c.packageManager.getComponentEnabledSetting(s.komponente(c))
                // In the DEFAULT state the manifest decides, so here only GLOWWARD counts as on.
                // Entries are checked in declaration order, and the first one that is on wins.
                val an = if (status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
                    s == GLOWWARD else status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                if (an) return s
            }
            // If no entry reads as on, GLOWWARD is used.
            return GLOWWARD
        }

        fun setzen(c: Context, neu: Symbol) {
            val pm = c.packageManager
            // The new alias is enabled before the others are disabled, so all aliases are never
            // disabled at the same time. DONT_KILL_APP keeps the running process alive.
            pm.setComponentEnabledSetting(
                neu.komponente(c),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            for (s in entries) {
                if (s == neu) continue
                pm.setComponentEnabledSetting(
                    s.komponente(c),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }
    }
}
