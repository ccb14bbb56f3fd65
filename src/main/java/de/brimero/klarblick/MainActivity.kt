/*
 * The settings screen. Behind the PIN gate it shows the protection status, the own block list,
 * the exceptions, the block log and every setting. Tightening changes apply at once; every change
 * that loosens protection goes through FreigabeActivity with its Beobachter.Aktion. The extra
 * "auftrag" sets up ("sicherung") or reads back ("einlesen") a backup.
 */
package de.brimero.klarblick

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast

class MainActivity : Activity() {
    private val g = Gestaltung
    /**
     * Stays true while PinActivity is open, so an onResume in that time does not start a second
     * PIN check. It is cleared in onActivityResult for REQ_PIN.
     */
    private var pinLaeuft = false
    /**
     * These three cards are set in aufbauen. The render methods use them and rebuild everything
     * except each card's first child.
     */
    private lateinit var liste: LinearLayout
    private lateinit var ausnahmen: LinearLayout
    private lateinit var protokoll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sitzung.anmelden(application)
    }

    override fun onResume() {
        super.onResume()
        if (pinLaeuft) return
        // PIN-Sperre: erst nach richtiger PIN wird etwas von den Einstellungen gezeigt.
        if (Passwort.gesetzt(this) && !Sitzung.offen) {
            pinLaeuft = true
            // Shows an empty layout so that no settings from an earlier build stay on screen while
            // the PIN is asked for.
            setContentView(LinearLayout(this))
            startActivityForResult(PinActivity.intent(this, PinActivity.PRUEFEN), REQ_PIN)
            return
        }
        if (!Einrichtungsstand.schnellstartGezeigt(this)) {
            // The flag is set before the quick start opens, so later resumes do not show it again.
            Einrichtungsstand.schnellstartGezeigtSetzen(this)
            startActivity(AnleitungActivity.intent(this, schnell = true))
        }
        auftrag()
        aufbauen()
        // runOnUiThread makes the rebuild run on the UI thread, whatever thread the update check
        // calls back on.
        Update.pruefen(this) { runOnUiThread { aufbauen() } }
    }

    private fun auftrag() {
        val a = intent.getStringExtra("auftrag") ?: return
        // Removing the extra makes the job run once; otherwise each onResume would open the file
        // picker again.
        intent.removeExtra("auftrag")
        if (a == "sicherung") startActivityForResult(Sicherung.zielIntent(), REQ_SICHERUNG)
        if (a == "einlesen") startActivityForResult(Sicherung.einlesenIntent(), REQ_EINLESEN)
    }

    @Deprecated("Einfachste Variante ohne AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled or wrong PIN closes the settings instead of showing them.
            REQ_PIN -> { pinLaeuft = false; if (resultCode != RESULT_OK) finish() }
            // Starts the VPN service only if the user agreed in the system VPN dialog; if not,
            // nothing happens.
            REQ_VPN -> if (resultCode == RESULT_OK) startService(Intent(this, FilterVpnService::class.java))
            // Saves the chosen document as the backup target; a picker closed without a choice
            // gives no Uri and changes nothing.
            REQ_SICHERUNG -> data?.data?.let { Sicherung.einrichten(this, it) }
            REQ_EINLESEN -> data?.data?.let {
                melden(if (Sicherung.einlesen(this, it)) tr("Sicherung eingelesen.", "Backup restored.")
                    else tr("Die Datei ist keine Sicherung.", "The file is not a backup."))
            }
        }
    }

    private fun melden(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /**
     * p becomes the request parameter; for binding actions the partner's code covers it, so it
     * must be exactly what the change will use.
     */
    private fun freigabe(a: Beobachter.Aktion, p: String = "") = startActivity(FreigabeActivity.intent(this, a, p))

    private fun aufbauen() {
        // Each call builds the whole page again from a new seite, so aufbauen is the way to show
        // any change made.
        val st = g.seite(this, getString(R.string.app_name), tr("Einstellungen", "Settings"))
        status(st)
        if (!Einrichtungsstand.abgeschlossen(this)) st.addView(g.karte(this, tr("Einrichtung", "Setup")).apply {
            addView(g.zeile(this@MainActivity, tr("Schnellstart öffnen", "Open quick start")) {
                startActivity(AnleitungActivity.intent(this@MainActivity, schnell = true)) })
            if (Einrichtungsstand.abschliessbar(this@MainActivity)) addView(g.knopf(this@MainActivity, tr("Einrichtung abschließen", "Finish setup")) {
                Einrichtungsstand.abschliessenFragen(this@MainActivity) { aufbauen() } })
        })
        st.addView(g.karte(this, tr("Bereiche", "Categories")).apply {
            for (b in Bereich.entries) addView(g.haken(this@MainActivity, b.titel, b.unter).apply {
                isChecked = Blocklist.aktiv(this@MainActivity, b)
                // Switching a category on takes effect at once. Switching it off puts the check
                // back and asks for a release instead; putting the check back fires this listener
                // again with an=true, which sets the category on again.
                setOnCheckedChangeListener { k, an ->
                    if (an) Blocklist.bereichSetzen(this@MainActivity, b, true)
                    else { k.isChecked = true; freigabe(Beobachter.Aktion.BEREICH, b.titel) }
                }
            })
        })
        liste = g.karte(this, tr("Eigene Sperrliste", "Own block list")).also { st.addView(it) }
        renderListe()
        ausnahmen = g.karte(this, tr("Ausnahmen", "Exceptions")).also { st.addView(it) }
        renderAusnahmen()
        protokoll = g.karte(this, tr("Sperrprotokoll", "Block log")).also { st.addView(it) }
        renderProtokoll()
        einstellungen(st)
        st.addView(g.fuss(this))
    }

    private fun status(st: LinearLayout) {
        // Protection counts as on only if the service reports running and VpnService.prepare
        // returns null, which means the VPN permission is still granted.
        val an = FilterVpnService.laeuft && VpnService.prepare(this) == null
        val pause = Schutz.pausiert(this)
        st.addView(g.karte(this, null, g.SAGE_800, null).apply {
            addView(g.text(this@MainActivity, "\u25CF", 20f, if (an && !pause) g.STATUS_PUNKT else g.ROSE_600))
            addView(g.text(this@MainActivity, when {
                !an -> tr("Schutz ist aus", "Protection is off")
                pause -> tr("Schutz pausiert", "Protection paused")
                else -> tr("Schutz ist an", "Protection is on")
            }, 17f, g.STATUS_TEXT))
            if (!an) addView(g.knopf(this@MainActivity, tr("Schutz starten", "Start protection")) {
                val v = VpnService.prepare(this@MainActivity)
                // prepare returns a consent intent when permission is missing; its result comes
                // back as REQ_VPN and only then starts the service.
                if (v != null) this@MainActivity.startActivityForResult(v, REQ_VPN)
                else startService(Intent(this@MainActivity, FilterVpnService::class.java))
            })
            if (pause) addView(g.knopf(this@MainActivity, tr("Weiter schützen", "Resume protection")) {
                // Resuming protection makes it stricter and takes effect at once. Pausing goes
                // through a PAUSE release with "15", which Beobachter.pruefen returns as 15
                // minutes.
                Schutz.fortsetzen(this@MainActivity); aufbauen() })
            else addView(g.knopf(this@MainActivity, tr("15 Minuten pausieren", "Pause for 15 minutes"), Gestaltung.Art.ZWEIT) {
                freigabe(Beobachter.Aktion.PAUSE, "15") })
        })
    }

    private fun renderListe() {
        // Removes every view after the card's first child, then adds the field, the button and the
        // rows again.
        liste.removeViews(1, liste.childCount - 1)
        val feld = g.feld(this, tr("Domain oder Adresse", "Domain or address"))
        liste.addView(feld)
        liste.addView(g.knopf(this, tr("Sperren", "Block")) {
            // Blocklist.add returns null for input it cannot read as a domain; otherwise the list
            // is redrawn with the new entry.
            if (Blocklist.add(this, feld.text.toString()) == null) melden(tr("Keine gültige Domain.", "Not a valid domain."))
            else renderListe()
        })
        // Entfernen lockert und braucht eine Freigabe.
        for (d in Blocklist.eigene(this).sorted()) liste.addView(g.zeile(this, d, rechts = "\u00D7") {
            // The domain is the parameter that an EINTRAG code binds to.
            freigabe(Beobachter.Aktion.EINTRAG, d) })
    }

    private fun renderAusnahmen() {
        ausnahmen.removeViews(1, ausnahmen.childCount - 1)
        val feld = g.feld(this, tr("Domain erlauben", "Allow domain"))
        ausnahmen.addView(feld)
        ausnahmen.addView(g.knopf(this, tr("Erlauben", "Allow"), Gestaltung.Art.ZWEIT) {
            // The input is normalized before the request, so the domain the partner releases is
            // the same form the block list uses.
            val d = Blocklist.normalize(feld.text.toString())
            if (d == null) melden(tr("Keine gültige Domain.", "Not a valid domain."))
            else freigabe(Beobachter.Aktion.AUSNAHME, Sperrprotokoll.anfrageParam(this, listOf(d)))
        })
        // Eine Ausnahme zu entfernen verschärft und gilt sofort.
        for (d in Blocklist.erlaubt(this).sorted()) ausnahmen.addView(g.zeile(this, d, rechts = "\u00D7") {
            Blocklist.ausnahmeEntfernen(this, d); renderAusnahmen() })
    }

    private fun renderProtokoll() {
        protokoll.removeViews(1, protokoll.childCount - 1)
        val h = Sperrprotokoll.stunden(this)
        protokoll.addView(g.zeile(this, tr("Speicherdauer", "Keep for"), Sperrprotokoll.text(h)) {
            stufe(Sperrprotokoll.STUFEN, Sperrprotokoll::text) { neu ->
                // Längeres Protokoll verschärft, kürzeres braucht eine Freigabe.
                if (Sperrprotokoll.STUFEN.indexOf(neu) > Sperrprotokoll.STUFEN.indexOf(h)) {
                    Sperrprotokoll.stundenSetzen(this, neu); renderProtokoll()
                } else freigabe(Beobachter.Aktion.PROTOKOLL, neu.toString())
            }
        })
        for (e in Sperrprotokoll.liste(this)) protokoll.addView(g.zeile(this, e.domain, e.quelle.titel) {
            // Tapping a log entry starts an AUSNAHME request for that one domain.
            freigabe(Beobachter.Aktion.AUSNAHME, Sperrprotokoll.anfrageParam(this, listOf(e.domain))) })
        protokoll.addView(g.knopf(this, tr("Protokoll leeren", "Clear log"), Gestaltung.Art.LEISE) {
            // Clearing the log takes effect at once, with no release.
            Sperrprotokoll.leeren(this); renderProtokoll() })
    }

    private fun stufe(stufen: List<Int>, text: (Int) -> String, gewaehlt: (Int) -> Unit) {
        // The list shows each level's text, and the tapped position is mapped back to its level
        // value.
        AlertDialog.Builder(this).setItems(stufen.map(text).toTypedArray()) { _, i -> gewaehlt(stufen[i]) }.show()
    }

    private fun <T> wahlKarte(st: LinearLayout, label: String, werte: List<T>, titel: (T) -> String, jetzt: T, neu: (T) -> Unit) {
        st.addView(g.karte(this, label).apply {
            addView(RadioGroup(this@MainActivity).apply {
                for (w in werte) addView(g.wahl(this@MainActivity, titel(w)).apply {
                    // Only the value equal to jetzt starts checked. A click calls neu with that
                    // value, even if neu then decides to ask for a release.
                    isChecked = w == jetzt
                    setOnClickListener { neu(w) }
                })
            })
        })
    }

    private fun einstellungen(st: LinearLayout) {
        wahlKarte(st, tr("Sperrseite", "Block page"), Modus.entries, { it.titel }, Modus.get(this)) { Modus.set(this, it) }
        wahlKarte(st, tr("DNS-Quelle", "DNS source"), Anbieter.entries, { it.titel }, Anbieter.get(this)) {
            // Choosing Cloudflare without consent opens a dialog first. Agreeing sets Cloudflare.
            // Declining sets NETZWERK and rebuilds the page so that the radio buttons show it.
            if (it == Anbieter.CLOUDFLARE && !Einwilligung.cloudflare(this)) {
                AlertDialog.Builder(this).setTitle(tr("Einwilligung", "Consent")).setMessage(it.titel)
                    .setPositiveButton(tr("Einwilligen", "Agree")) { _, _ -> Anbieter.set(this, Anbieter.CLOUDFLARE) }
                    .setNegativeButton(tr("Ablehnen", "Decline")) { _, _ -> Anbieter.set(this, Anbieter.NETZWERK); aufbauen() }
                    .show()
            } else Anbieter.set(this, it)
        }
        st.addView(g.karte(this, tr("Strenge", "Strictness")).apply {
            val h = Freigabe.stunden(this@MainActivity)
            addView(g.zeile(this@MainActivity, tr("Wartezeit", "Waiting time"), Freigabe.text(h)) {
                stufe(Freigabe.STUFEN, Freigabe::text) { neu ->
                    if (neu >= h) { Freigabe.verlaengern(this@MainActivity, neu); aufbauen() }
                    else freigabe(Beobachter.Aktion.WARTEZEIT, neu.toString())
                }
            })
            val m = Browserpause.minuten(this@MainActivity)
            addView(g.zeile(this@MainActivity, tr("Browserpause", "Browser pause"), Browserpause.text(m)) {
                stufe(Browserpause.STUFEN, Browserpause::text) { neu ->
                    if (neu != 0 && (m == 0 || neu >= m)) { Browserpause.verschaerfen(this@MainActivity, neu); aufbauen() }
                    else freigabe(Beobachter.Aktion.BROWSERPAUSE, neu.toString())
                }
            })
        })
        wahlKarte(st, tr("Darstellung", "Appearance"), Gestaltung.Darstellung.entries, { it.titel }, g.darstellung(this)) {
            // recreate rebuilds the activity so the new appearance is used for every view.
            g.darstellungSetzen(this, it); recreate() }
        wahlKarte(st, tr("App-Symbol", "App icon"), Symbol.entries, { it.titel }, Symbol.aktuell(this)) { Symbol.setzen(this, it) }
        st.addView(g.karte(this, tr("Mehr", "More")).apply {
            val a = this@MainActivity
            // An empty partner name becomes null, so the row shows no value.
            addView(g.zeile(a, tr("Beobachter", "Partner"), Beobachter.name(a).ifEmpty { null }) {
                startActivity(Intent(a, BeobachterActivity::class.java)) })
            addView(g.zeile(a, "PIN", null) { startActivity(PinActivity.intent(a, PinActivity.SETZEN)) })
            addView(g.zeile(a, tr("Anleitung", "Manual")) { startActivity(AnleitungActivity.intent(a)) })
            addView(g.zeile(a, tr("Datensicherung", "Backup")) { a.startActivityForResult(Sicherung.zielIntent(), REQ_SICHERUNG) })
            addView(g.zeile(a, tr("Sicherung einlesen", "Restore backup")) { a.startActivityForResult(Sicherung.einlesenIntent(), REQ_EINLESEN) })
            addView(g.haken(a, tr("Nach Updates suchen", "Check for updates"), tr("Einmal am Tag", "Once a day")).apply {
                isChecked = Update.an(a)
                setOnCheckedChangeListener { _, an -> Update.setzen(a, an) }
            })
            // The update row appears only while an update is known and opens its link.
            Update.verfuegbar(a)?.let { v -> addView(g.zeile(a, tr("Update: ", "Update: ") + v.name, v.neu, hervor = true) { oeffnen(v.link) }) }
        })
        lizenz(st)
        st.addView(g.karte(this, tr("Rechtliches", "Legal")).apply {
            val a = this@MainActivity
            addView(g.zeile(a, tr("Nutzungsbedingungen", "Terms of use")) { oeffnen(Einwilligung.BEDINGUNGEN) })
            addView(g.zeile(a, tr("Datenschutz", "Privacy")) { oeffnen(Einwilligung.DATENSCHUTZ) })
            if (!Einwilligung.bedingungenAkzeptiert(a)) addView(g.knopf(a, tr("Bedingungen akzeptieren", "Accept terms")) {
                Einwilligung.bedingungenSpeichern(a); aufbauen() })
        })
    }

    private fun lizenz(st: LinearLayout) {
        st.addView(g.karte(this, tr("Lizenz", "License")).apply {
            val a = this@MainActivity
            val l = Lizenz.aktuell(a)
            // With a license already entered, the card shows only its type and number;
            // return@apply skips the entry field and the buy link.
            if (l != null) { addView(g.text(a, "${l.art.titel} · ${tr("Nr.", "No.")} ${l.nummer}")); return@apply }
            val feld = g.feld(a, tr("Lizenzschlüssel", "License key"))
            addView(feld)
            addView(g.knopf(a, tr("Eintragen", "Enter")) {
                // eintragen returns null for a key it does not accept, and then only a message is
                // shown.
                if (Lizenz.eintragen(a, feld.text.toString()) == null)
                    melden(tr("Dieser Lizenzschlüssel ist ungültig.", "This license key is not valid."))
                else aufbauen()
            })
            addView(g.zeile(a, tr("Lizenz kaufen", "Buy a license")) { oeffnen(Einwilligung.KAUFEN) })
        })
    }

    private fun oeffnen(url: String) {
        // Any exception, for example no app that can open the link, is dropped with no message.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { }
    }

    companion object {
        /**
         * These codes tell onActivityResult which started activity has returned.
         */
        private const val REQ_PIN = 1
        private const val REQ_VPN = 2
        private const val REQ_SICHERUNG = 4
        private const val REQ_EINLESEN = 5
    }
}
