/*
 * Shows a screen that releases one protected action, either through a release code from the
 * partner or after a waiting time. onCreate reads the action and its parameter from the intent,
 * reuses or creates a matching request, and shows the request code with ways to share it plus an
 * input field. Without a partner it shows only a notice card. onResume redraws the waiting-time
 * card each time so its state follows the current clock and stored wait. Both a correct code and
 * an expired wait end in ausfuehren, which applies the action through the companion's ausfuehren.
 */
package de.brimero.klarblick

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Freigabe einer geschuetzten Aktion, entweder per Beobachter-Code oder
 * ueber eine Wartezeit (Notfall-Freigabe).
 */
class FreigabeActivity : Activity() {
    private val g = Gestaltung
    /**
     * Set in onCreate before any other use. Being lateinit, reading it earlier would throw.
     */
    private lateinit var aktion: Beobachter.Aktion
    /**
     * An empty string means the action has no parameter. It is compared with the open request and
     * the running wait, shown to the user and put into the link.
     */
    private var param: String = ""
    /**
     * Created in both branches of onCreate, so pruefen and the lock notice can always write to it.
     * Without a partner it sits inside the "No partner" card.
     */
    private lateinit var meldung: TextView
    /**
     * Built in onCreate and filled only by renderNotfall. For PIN it is never added to the page,
     * but it is still filled on every resume.
     */
    private lateinit var notfallBereich: LinearLayout

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Only the first character of the extra is used, matching intent(), which stores
        // aktion.zeichen as a one-character string. A missing extra becomes 'T', and if Aktion.von
        // returns null the action falls back to TEST.
        aktion = Beobachter.Aktion.von(intent.getStringExtra(EXTRA_AKTION)?.firstOrNull() ?: 'T')
            ?: Beobachter.Aktion.TEST
        param = intent.getStringExtra(EXTRA_PARAM) ?: ""

        // The subtitle gets ": " and the readable parameter only when param is non-empty.
        val st = g.seite(this, tr("Freigabe nötig", "Release needed"), aktion.titel + if (param.isNotEmpty()) ": " + paramText(aktion, param) else "")

        val eingerichtet = Beobachter.eingerichtet(this)
        if (eingerichtet) {
            var an = Beobachter.offeneAnfrage(this)
            // A stored request is reused only if both its action and its param match. Otherwise a
            // new one replaces it, so the code shown belongs to the request for this action and
            // parameter.
            if (an == null || an.aktion != aktion || an.param != param) {
                an = Beobachter.neueAnfrage(this, aktion, param)
            }
            val code = an.code(Beobachter.geraet(this))
            // An empty stored name falls back to a generic wording.
            val partner = Beobachter.name(this).takeIf { it.isNotEmpty() } ?: tr("deinen Beobachter", "your partner")

            // Schritt 1: Code an den Beobachter schicken.
            st.addView(g.karte(this, tr("1 · Code an " + partner + " schicken", "1 · Send the code to " + partner)).apply {
                // The code is selectable so it can also be copied by hand.
                addView(g.text(this@FreigabeActivity, code, 24f, g.SAGE_800).apply {
                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setTextIsSelectable(true)
                    background = g.form(this@FreigabeActivity, g.SAGE_50, 14, g.SAGE_200)
                    setPadding(g.dp(this@FreigabeActivity, 12), g.dp(this@FreigabeActivity, 16), g.dp(this@FreigabeActivity, 12), g.dp(this@FreigabeActivity, 16))
                })
                // One button shares a message through the system chooser. The other copies only
                // the link, with "GlowWard" as the clip label.
                addView(g.nebeneinander(this@FreigabeActivity,
                    g.knopf(this@FreigabeActivity, tr("Code senden", "Send code")) { codeSenden(code) },
                    g.knopf(this@FreigabeActivity, tr("Link kopieren", "Copy link"), Gestaltung.Art.ZWEIT) {
                        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("GlowWard", link(code)))
                        Toast.makeText(this@FreigabeActivity, tr("Link kopiert", "Link copied"), Toast.LENGTH_SHORT).show()
                    }))
                // Nur fuer den Fall, dass beide gerade zusammen sind; die Seite
                // bietet dann kein Speichern an.
                addView(g.knopf(this@FreigabeActivity, tr("Seite hier öffnen, wenn ihr zusammen seid", "Open the page here if you are together"), Gestaltung.Art.ZWEIT) {
                    // Asks for confirmation first. Confirming opens the link with "&h=1" appended
                    // inside SeiteActivity.
                    AlertDialog.Builder(this@FreigabeActivity)
                        .setTitle(tr("Auf diesem Handy eingeben?", "Enter it on this phone?"))
                        .setMessage(tr(
                            "Sicherer ist es, wenn " + partner + " das Geheimwort auf dem eigenen Handy eingibt. Dann bleibt es nirgends auf deinem Gerät. Hier öffnen nur, wenn ihr gerade zusammen seid. Die Seite bietet dann kein Speichern an.",
                            "It is safer if " + partner + " enters the secret word on their own phone. That way it is never stored on your device. Only open it here if you are together right now. The page won't offer to save it."))
                        .setPositiveButton(tr("Hier öffnen", "Open here")) { _, _ ->
                            startActivity(SeiteActivity.intent(this@FreigabeActivity, link(code) + "&h=1"))
                        }
                        .setNegativeButton(tr("Abbrechen", "Cancel"), null)
                        .show()
                })
                addView(g.hinweis(this@FreigabeActivity,
                    tr("Seite für deinen Beobachter, der Code ist im Link schon eingetragen:\nhttps://freigabe.example/beobachter/",
                       "Page for your partner, the code is already filled in via the link:\nhttps://freigabe.example/beobachter/")).apply {
                    setTextIsSelectable(true); setPadding(0, g.dp(this@FreigabeActivity, 12), 0, 0)
                })
            })

            // Schritt 2: Freischaltcode eingeben.
            val kasten = g.karte(this, tr("2 · Freischaltcode eingeben", "2 · Enter the release code"))
            // The input is numeric only. Its length is not checked here; the whole text goes to
            // pruefen when the button is tapped.
            val feld = g.feld(this, tr("8 Ziffern", "8 digits"), InputType.TYPE_CLASS_NUMBER)
            feld.textSize = 22f
            feld.letterSpacing = 0.15f
            feld.gravity = Gravity.CENTER
            kasten.addView(feld)
            kasten.addView(g.knopf(this, tr("Freischalten", "Release")) { pruefen(feld.text.toString()) })
            // Stays empty until pruefen or a running lock writes a message.
            meldung = g.text(this, "", 14.5f, g.ROSE_600).apply { setPadding(0, g.dp(this@FreigabeActivity, 10), 0, 0) }
            kasten.addView(meldung)
            st.addView(kasten)
        } else {
            // Kein Beobachter, dann bleibt NUR die Wartezeit.
            meldung = g.text(this, "", 14.5f, g.ROSE_600)
            st.addView(g.karte(this, tr("Ohne Beobachter", "No partner")).apply {
                addView(g.hinweis(this@FreigabeActivity,
                    tr("Du hast keinen Beobachter eingerichtet. Lockern geht dann nur über die Wartezeit von " + Freigabe.text(Freigabe.stunden(this@FreigabeActivity)) + ".",
                       "You have not set up a partner. Loosening is then only possible through the waiting time of " + Freigabe.text(Freigabe.stunden(this@FreigabeActivity)) + ".")))
                addView(meldung)
            })
        }

        // Schritt 3: Wartezeit als Not-Alternative. Fuer die PIN gibt es sie nicht.
        notfallBereich = g.karte(this, null, g.GOLD_50, g.SAND_200)
        // For PIN there is no waiting-time alternative, so the card is left out of the page.
        if (aktion != Beobachter.Aktion.PIN) st.addView(notfallBereich)

        st.addView(g.fuss(this))

        // Laufende Sperre sofort sichtbar machen, nicht erst nach dem Raten.
        Beobachter.gesperrtBis(this).takeIf { it > 0 }?.let {
            meldung.text = tr("Zu viele Fehlversuche. Wieder möglich ab " + zeit(it) + ".", "Too many wrong attempts. Possible again at " + zeit(it) + ".")
        }
    }

    /**
     * Runs after onCreate and on every return to the screen, for example after date settings. This
     * re-evaluates whether the wait is still running or has ended.
     */
    override fun onResume() {
        super.onResume()
        renderNotfall()
    }

    /**
     * Turns each result of Beobachter.pruefen into either the action or a message. On Ok the
     * stored request's action and param are applied with the minutes carried in the result, not
     * with a fixed number.
     */
    private fun pruefen(eingabe: String) {
        when (val e = Beobachter.pruefen(this, eingabe)) {
            is Beobachter.Ergebnis.Ok -> ausfuehren(e.anfrage.aktion, e.anfrage.param, e.minuten)
            is Beobachter.Ergebnis.Falsch -> meldung.text = tr("Der Code passt nicht. Noch " + e.rest + " Versuche.", "That code does not match. " + e.rest + " tries left.")
            is Beobachter.Ergebnis.Gesperrt -> meldung.text = tr("Zu viele Fehlversuche. Wieder möglich ab " + zeit(e.bis) + ".", "Too many wrong attempts. Possible again at " + zeit(e.bis) + ".")
            Beobachter.Ergebnis.KeineAnfrage -> meldung.text = tr("Keine offene Anfrage. Bitte neu öffnen.", "No open request. Please open this again.")
            Beobachter.Ergebnis.KeineAutoZeit -> meldung.text = AUTO_ZEIT_HINWEIS
        }
    }

    /** Freigabe geglueckt: Wert mit der GELTENDEN Minutenzahl anwenden. */
    private fun ausfuehren(a: Beobachter.Aktion, p: String, minuten: Int) {
        // Applies the action before the result is set. The RESULT_OK set next is what the calling
        // screen receives on finish.
        Companion.ausfuehren(this, a, p, minuten)
        setResult(RESULT_OK)
        // For ENTFERNEN there is no toast and no finish here. The dialog in entfernenWaehlen
        // decides and finishes.
        if (a == Beobachter.Aktion.ENTFERNEN) { entfernenWaehlen(); return }
        Toast.makeText(this, if (a == Beobachter.Aktion.TEST) tr("Der Beobachter-Code funktioniert.", "The partner code works.") else tr("Freigegeben.", "Released."), Toast.LENGTH_LONG).show()
        finish()
    }

    /** Nach der Freigabe zum Entfernen: Einstellungen aendern oder deinstallieren. */
    private fun entfernenWaehlen() {
        AlertDialog.Builder(this)
            .setTitle(tr("Freigegeben für 15 Minuten", "Released for 15 minutes"))
            .setMessage(tr(
                "Du kannst jetzt Deinstallationsschutz, Schutzwache, VPN und App-Info ändern. Nach 15 Minuten schützt sich GlowWard wieder von selbst.",
                "You can now change uninstall protection, Guard, VPN, and app info. After 15 minutes GlowWard protects itself again."))
            .setPositiveButton(tr("Einstellungen ändern", "Change settings")) { _, _ ->
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
            .setNegativeButton(tr("GlowWard deinstallieren", "Uninstall GlowWard")) { _, _ ->
                deinstallieren()
                finish()
            }
            .setOnCancelListener { finish() }
            .show()
    }

    /** Geraeteadministrator abmelden und den System-Dialog zum Deinstallieren oeffnen. */
    private fun deinstallieren() {
        // The device administrator is signed off first. Android will not uninstall an app while it
        // is an active device administrator.
        SchutzAdmin.abmelden(this)
        startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)))
    }

    // ---- Notfall-Freigabe -------------------------------------------------

    private fun renderNotfall() {
        notfallBereich.removeAllViews()
        val eingerichtet = Beobachter.eingerichtet(this)
        notfallBereich.addView(g.label(this, if (eingerichtet) tr("Notfall-Freigabe", "Emergency release") else tr("Freigabe über Wartezeit", "Release after waiting time"), g.GOLD_600))
        val notfall = Beobachter.notfall(this)
        val hinw = g.hinweis(this, "").also { notfallBereich.addView(it) }
        if (notfall == null) {
            hinw.text = if (eingerichtet)
                tr("Klappt es mit dem Beobachter-Code gerade nicht, kannst du eine Wartezeit von " + Freigabe.text(Freigabe.stunden(this)) + " starten. Danach ist die Aktion ohne Code möglich. Du kannst jederzeit abbrechen.",
                   "If the partner code is not working right now, you can start a waiting time of " + Freigabe.text(Freigabe.stunden(this)) + ". After that, the action is possible without a code. You can cancel anytime.")
            else
                tr("Nach einer Wartezeit von " + Freigabe.text(Freigabe.stunden(this)) + " ist die Aktion möglich. Du kannst jederzeit abbrechen.",
                   "After a waiting time of " + Freigabe.text(Freigabe.stunden(this)) + ", the action is possible. You can cancel anytime.")
            notfallBereich.addView(g.knopf(this, tr("Wartezeit starten", "Start waiting time"), Gestaltung.Art.ZWEIT) {
                // Ohne automatische Uhrzeit laesst sich die Wartezeit nicht starten.
                if (!Schutz.autoZeit(this)) { zeitFehlt(); return@knopf }
                Beobachter.notfallStarten(this, aktion, param)
                notfallMail()
                renderNotfall()
            })
        } else {
            // The stored wait unpacks into its action, its param and its end time in milliseconds.
            val (na, np, bis) = notfall
            // Only one wait can exist, so one for a different action or param can only be
            // cancelled here.
            if (na != aktion || np != param) {
                hinw.text = tr("Es läuft bereits eine Wartezeit für: " + na.titel + (if (np.isNotEmpty()) " (" + paramText(na, np) + ")" else "") + ". Es kann immer nur eine laufen.",
                   "A waiting time is already running for: " + na.titel + (if (np.isNotEmpty()) " (" + paramText(na, np) + ")" else "") + ". Only one can run at a time.")
                notfallBereich.addView(abbrechenKnopf())
            } else if (System.currentTimeMillis() < bis) {
                hinw.text = tr("Wartezeit läuft. Möglich ab " + zeit(bis) + ".", "Waiting time is running. Possible from " + zeit(bis) + ".")
                notfallBereich.addView(abbrechenKnopf())
            } else if (!Schutz.autoZeit(this)) {
                hinw.text = tr("Die Wartezeit ist vorbei. " + AUTO_ZEIT_HINWEIS, "The waiting time is over. " + AUTO_ZEIT_HINWEIS)
            } else {
                // Die Freigabe gilt noch 24 Stunden nach Ablauf der Wartezeit.
                val ende = bis + 86_400_000L
                hinw.text = tr("Die Wartezeit ist vorbei. Die Freigabe gilt bis " + zeit(ende) + ".",
                   "The waiting time is over. The release is valid until " + zeit(ende) + ".")
                notfallBereich.addView(g.knopf(this, tr("Jetzt ausführen", "Run now")) {
                    // The wait is cancelled before the action runs, so one expired wait releases
                    // one run, with NOTFALL_PAUSE_MIN minutes.
                    Beobachter.notfallAbbrechen(this); ausfuehren(aktion, param, NOTFALL_PAUSE_MIN)
                })
                notfallBereich.addView(abbrechenKnopf())
            }
        }
    }

    /**
     * Cancelling and redrawing returns the card to its start state.
     */
    private fun abbrechenKnopf(): Button = g.knopf(this, tr("Wartezeit abbrechen", "Cancel waiting time"), Gestaltung.Art.WARNUNG) {
        Beobachter.notfallAbbrechen(this); renderNotfall()
    }

    private fun zeitFehlt() {
        // The positive button opens the system date and time settings.
        AlertDialog.Builder(this)
            .setTitle(tr("Automatische Uhrzeit fehlt", "Automatic time is off"))
            .setMessage(tr("Die Wartezeit zählt nur mit der Uhrzeit aus dem Netz. Schalte unter Datum und Uhrzeit „Automatisch“ ein und starte dann die Wartezeit.",
               "The waiting time only counts with the network time. Turn on \"Automatic\" under Date & time, then start the waiting time."))
            .setPositiveButton(tr("Einstellungen", "Settings")) { _, _ -> startActivity(Intent(Settings.ACTION_DATE_SETTINGS)) }
            .setNegativeButton(tr("Abbrechen", "Cancel"), null)
            .show()
    }

    /**
     * The code goes into the URL fragment after '#'. The param is added, URL-encoded, only for
     * actions whose bindet flag is set. Example: code "ABC" and param "a,b" give "#ABC&p=a%2Cb".
     */
    private fun link(code: String): String = "https://freigabe.example/beobachter/#$code" + if (aktion.bindet) "&p=" + Uri.encode(param) else ""

    private fun codeSenden(code: String) {
        // The readable parameter is added in parentheses only when param is non-empty.
        val para = if (param.isNotEmpty()) " (" + paramText(aktion, param) + ")" else ""
        val nachricht = tr(
            "GlowWard: Ich bitte um Freigabe für „" + aktion.titel + "“" + para + ".\n" +
                "Code: " + code + "\n" +
                "Freischaltcode erzeugen: " + link(code),
            "GlowWard: I am asking for your approval for \"" + aktion.titel + "\"" + para + ".\n" +
                "Code: " + code + "\n" +
                "Create the release code: " + link(code))
        // Hands the text to any app that accepts plain text, through a chooser titled "Send code".
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, nachricht), tr("Code senden", "Send code")))
    }

    // Benachrichtigt den Beobachter per mailto, falls eine Adresse hinterlegt ist.
    private fun notfallMail() {
        val mail = Beobachter.mail(this)
        // Without a stored address no mail is prepared.
        if (mail.isEmpty()) return
        val para = if (param.isNotEmpty()) " (" + paramText(aktion, param) + ")" else ""
        val notfall = Beobachter.notfall(this)
        // Uses the end time of the wait just stored, or the current time if none is found.
        val ab = zeit(notfall?.third ?: System.currentTimeMillis())
        val text = tr(
            "Hallo,\n\nich habe in GlowWard eine Notfall-Freigabe gestartet für „" + aktion.titel + "“" + para + ". Sie gilt ab " + ab + ".\n",
            "Hello,\n\nI started an emergency release in GlowWard for \"" + aktion.titel + "\"" + para + ". It is valid from " + ab + ".\n")
        val uri = Uri.parse("mailto:" + Uri.encode(mail) + "?subject=" + Uri.encode(tr("GlowWard: Notfall-Freigabe gestartet", "GlowWard: Emergency release started")) + "&body=" + Uri.encode(text))
        // Any failure to start a mail app, such as none being installed, is silently ignored, so
        // starting the wait still succeeds.
        try { startActivity(Intent(Intent.ACTION_SENDTO, uri)) } catch (_: Exception) { }
    }

    companion object {
        /**
         * Formats in the default locale and time zone, with a medium date and a short time.
         */
        fun zeit(ms: Long): String =
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(java.util.Date(ms))

        // These keys are written by intent() and read in onCreate.
        const val EXTRA_AKTION = "aktion"
        const val EXTRA_PARAM = "param"

        /** Minuten fuer die Ausfuehrung nach abgelaufener Wartezeit. */
        private const val NOTFALL_PAUSE_MIN = 60

        // A getter, so the text is built again on each access.
        private val AUTO_ZEIT_HINWEIS: String
            get() = tr("Bitte zuerst in den Einstellungen „Datum und Uhrzeit automatisch“ einschalten.",
                "Please turn on \"Automatic date & time\" in Settings first.")

        // A param left at its default of "" means the action has no parameter.
        fun intent(c: Context, aktion: Beobachter.Aktion, param: String = ""): Intent =
            Intent(c, FreigabeActivity::class.java)
                .putExtra(EXTRA_AKTION, aktion.zeichen.toString()).putExtra(EXTRA_PARAM, param)

        /** Die freigegebene Aktion mit der GELTENDEN Minutenzahl anwenden. */
        fun ausfuehren(c: Context, a: Beobachter.Aktion, p: String, minuten: Int) {
            // One branch per action. p is read differently per action: a list entry, an area name,
            // a domain list or a number. minuten is used only by PAUSE. Unparsable numbers and
            // unknown areas do nothing.
            when (a) {
                Beobachter.Aktion.EINTRAG -> Blocklist.remove(c, p)
                Beobachter.Aktion.BEREICH -> Bereich.von(p)?.let { Blocklist.bereichSetzen(c, it, false) }
                Beobachter.Aktion.PAUSE -> Schutz.pausieren(c, minuten)
                Beobachter.Aktion.WECHSEL -> Beobachter.entfernen(c)
                Beobachter.Aktion.ENTFERNEN -> Schutz.entfernenFreigeben(c)
                Beobachter.Aktion.AUSNAHME -> {
                    // The parsed domains are each allowed first, then removed from the block log.
                    val domains = Sperrprotokoll.domains(p)
                    domains.forEach { Blocklist.erlauben(c, it) }
                    Sperrprotokoll.entfernen(c, domains)
                }
                Beobachter.Aktion.WARTEZEIT -> p.toIntOrNull()?.let { Freigabe.setzen(c, it) }
                Beobachter.Aktion.BROWSERPAUSE -> p.toIntOrNull()?.let { Browserpause.setzen(c, it) }
                Beobachter.Aktion.PIN -> Passwort.freigeben(c)
                // Unbekannte Stufen fallen auf 24 Stunden zurueck.
                Beobachter.Aktion.PROTOKOLL -> {
                    // Example: "abc" or a value not in STUFEN leads to 24. A listed value, 0
                    // ("Off") included, is kept.
                    val stunden = p.toIntOrNull()?.takeIf { it in Sperrprotokoll.STUFEN }
                        ?: 24
                    Sperrprotokoll.stundenSetzen(c, stunden)
                }
                Beobachter.Aktion.TEST -> Beobachter.probelaufOk(c)
            }
        }

        /** Der Parameter als lesbarer Text. */
        fun paramText(a: Beobachter.Aktion, p: String): String = when (a) {
            // AUSNAHME params are comma-separated "domain:source" items. "a.de:X" becomes "a.de
            // (title)" if Quelle.von("X") finds a source, otherwise just "a.de". An item without
            // ':' passes "" to Quelle.von.
            Beobachter.Aktion.AUSNAHME -> p.split(',').joinToString(", ") {
                val q = Sperrprotokoll.Quelle.von(it.substringAfter(':', ""))
                it.substringBefore(':') + (if (q != null) " (" + q.titel + ")" else "")
            }
            // A non-numeric param is shown as it is after the prefix.
            Beobachter.Aktion.WARTEZEIT -> tr("auf ", "to ") + (p.toIntOrNull()?.let { Freigabe.text(it) } ?: p)
            Beobachter.Aktion.BROWSERPAUSE -> tr("auf ", "to ") + (p.toIntOrNull()?.let { Browserpause.text(it) } ?: p)
            // A non-numeric param is shown unchanged.
            Beobachter.Aktion.PROTOKOLL -> p.toIntOrNull()?.let { Sperrprotokoll.text(it) } ?: p
            else -> p
        }
    }
}
