/*
 * Tracks the setup wizard in a private preferences file. schritte recomputes all eight steps live
 * from permissions, service state and other components on every call, while only the partner
 * opt-out, the finished flag and the quick-start hint are stored. abschliessbar depends on where
 * steps sit in that list, and abschliessenFragen uses it either to refuse or to confirm, store
 * completion and run the callback. abgeschlossen also marks setup finished by itself once
 * device-admin protection and the guard are both active.
 */
package de.brimero.klarblick

import android.app.AlertDialog
import android.content.Context
import android.net.VpnService
import android.provider.Settings

/** Einrichtungs-Assistent: Stand der einzelnen Einrichtungsschritte. */
object Einrichtungsstand {
    data class Schritt(
        /** Kennung des Schritts (s1 bis s8) */
        val anker: String,
        val titel: String,
        val fertig: Boolean
    )

    private fun prefs(c: Context) =
        c.getSharedPreferences("einrichtung", Context.MODE_PRIVATE)

    /** Bewusst OHNE Beobachter unterwegs */
    fun ohneBeobachter(c: Context) =
        prefs(c).getBoolean("ohneBeobachter", false) && !Beobachter.eingerichtet(c)

    /**
     * Only ever stores true; ohneBeobachter stops honouring it once a partner is set up.
     */
    fun ohneBeobachterSetzen(c: Context) =
        prefs(c).edit().putBoolean("ohneBeobachter", true).apply()

    /** Ist die Einrichtung abgeschlossen? */
    fun abgeschlossen(c: Context): Boolean {
        val p = prefs(c)
        /**
         * Runs only while the key is absent, so a value already stored is never overwritten here.
         */
        if (!p.contains("abgeschlossen") && SchutzAdmin.aktiv(c) && SchutzAdmin.waechterAktiv(c)) {
            p.edit().putBoolean("abgeschlossen", true).apply() // Schutz schon voll aktiv ⇒ als abgeschlossen merken
        }
        return p.getBoolean("abgeschlossen", false)
    }

    fun abschliessbar(c: Context): Boolean {
        val s = schritte(c)
        // Indexes 0 and 5 are s1 and s6 in the order schritte builds; reordering that list changes
        // what is checked.
        return s[0].fertig && s[5].fertig // Schutz an + Deinstallationsschutz
    }

    /** Fragt nach, bevor die Einrichtung abgeschlossen wird */
    fun abschliessenFragen(c: Context, danach: () -> Unit) {
        // With the minimum missing, only an info dialog appears and danach is never called.
        if (!abschliessbar(c)) {
            AlertDialog.Builder(c)
                .setTitle(tr("Noch nicht möglich", "Not yet possible"))
                .setMessage(tr("Zum Abschließen müssen mindestens Schritt 1 (Schutz starten) und Schritt 6 (Deinstallationsschutz) erledigt sein.",
                    "To finish, at least step 1 (Start protection) and step 6 (Uninstall protection) must be done."))
                .setPositiveButton("OK", null).show()
            return
        }
        // Titles of unfinished steps joined by commas; empty when all are done, which drops the
        // extra paragraph from the message.
        val offen = schritte(c).filter { !it.fertig }.joinToString(", ") { it.titel }
        AlertDialog.Builder(c)
            .setTitle(tr("Einrichtung abschließen?", "Finish setup?"))
            .setMessage(tr("Danach lassen sich Deinstallationsschutz, Schutzwache, VPN und App-Info nur noch mit Beobachter-Code oder nach der Wartezeit von " +
                "${Freigabe.stunden(c)} Stunden ändern. Gestaltung, Tagebuch, PIN, Datensicherung und strengere Einstellungen bleiben frei." +
                (if (offen.isNotEmpty()) "\n\nNoch offen: $offen. Das geht danach teils nur mit Freigabe." else ""),
                "After that, uninstall protection, Guard, VPN and app info can only be changed with a partner code or after the waiting time of " +
                "${Freigabe.stunden(c)} hours. Design, journal, PIN, backup and stricter settings stay free." +
                (if (offen.isNotEmpty()) "\n\nStill open: $offen. After that, this may only work with a release." else "")))
            .setPositiveButton(tr("Abschließen", "Finish")) { _, _ ->
                prefs(c).edit().putBoolean("abgeschlossen", true).apply()
                // Runs only after the flag is written and only for the confirming button; the
                // other button just closes the dialog.
                danach()
            }
            .setNegativeButton(tr("Noch nicht", "Not yet"), null).show()
    }

    /** wurde der Schnellstart-Hinweis schon einmal gezeigt? */
    fun schnellstartGezeigt(c: Context) =
        prefs(c).getBoolean("schnellstartGezeigt", false)

    fun schnellstartGezeigtSetzen(c: Context) =
        prefs(c).edit().putBoolean("schnellstartGezeigt", true).apply()

    /**
     * Step 1 needs the service running and VPN consent already granted, which VpnService.prepare
     * signals by returning null. Steps 5 and 7 also count as done after the explicit opt-out from
     * a partner.
     */
    fun schritte(c: Context): List<Schritt> {
        val ohneAufpasser = ohneBeobachter(c)
        return listOf(
            Schritt("s1", tr("Schutz starten", "Start protection"),
                FilterVpnService.laeuft && VpnService.prepare(c) == null),
            Schritt("s2", tr("Sperrseite erlauben", "Allow block screen"), Settings.canDrawOverlays(c)),
            Schritt("s3", tr("Nach Neustart automatisch", "Start after reboot"), FilterVpnService.immerAn == true),
            Schritt("s4", tr("Uhrzeit automatisch", "Automatic time"), Schutz.autoZeit(c)),
            Schritt("s5", tr("Beobachter einrichten", "Set up partner"),
                Beobachter.eingerichtet(c) || ohneAufpasser),
            Schritt("s6", tr("Deinstallationsschutz", "Uninstall protection"),
                SchutzAdmin.aktiv(c) && SchutzAdmin.waechterAktiv(c)),
            Schritt("s7", tr("Probelauf", "Test run"),
                Beobachter.probelaufGemacht(c) || ohneAufpasser),
            Schritt("s8", tr("Datensicherung", "Backup"), Sicherung.eingerichtet(c))
        )
    }
}
