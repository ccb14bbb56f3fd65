/*
 * Runs one screen that checks, sets, changes, removes or resets the app PIN, and picks which of
 * these to show from the mode every time the activity resumes. onResume hands off to pruefen,
 * zuruecksetzen or neuSetzen, and buttons that change the mode or the reset state call onResume
 * again so the matching screen is built afresh. Every call into Passwort that checks or stores
 * something goes through imHintergrund, which runs it on a plain thread and delivers the result on
 * the UI thread. A correct PIN or a newly set one marks Sitzung as open, and the screen ends with
 * RESULT_OK.
 */
package de.brimero.klarblick

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date

/**
 * Eine einzige PIN für alle Wege:
 *  - [ZURUECKSETZEN] — "PIN vergessen?" (Wiederherstellungscode, 24-Stunden-Wartezeit,
 *    Beobachter-Code).
 *  - [PRUEFEN] — PIN vor dem Öffnen von "Mein Bereich" oder den Einstellungen.
 *  - [SETZEN] — PIN festlegen, ändern oder entfernen.
 */
class PinActivity : Activity() {

    /**
     * Short alias for the shared Gestaltung helpers that build the pages, cards, fields and
     * buttons used below.
     */
    private val g = Gestaltung
    /**
     * Set while a background job from imHintergrund runs, so further taps are ignored until its
     * result is back; only read and written on the UI thread.
     */
    private var beschaeftigt = false
    /**
     * Current screen mode, taken from the intent in onCreate; the "PIN vergessen?" button later
     * switches it to ZURUECKSETZEN in place.
     */
    private lateinit var modus: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing mode extra falls back to the plain PIN check.
        modus = intent.getStringExtra(EXTRA_MODUS) ?: PRUEFEN
    }

    override fun onResume() {
        super.onResume()
        when {
            // The reset mode goes straight to choosing a new PIN once Passwort.resetFrei allows
            // it; the old PIN is then not asked for.
            modus == ZURUECKSETZEN && Passwort.resetFrei(this) -> neuSetzen(zuruecksetzen = true)
            // Otherwise the reset mode shows the three ways to get that permission.
            modus == ZURUECKSETZEN -> zuruecksetzen()
            modus == SETZEN -> neuSetzen(zuruecksetzen = false)
            else -> pruefen()
        }
    }

    /**
     * Masked text field, so the PIN may contain letters as well as digits; centred in larger type.
     */
    private fun pinFeld(hinweis: String): EditText =
        g.feld(this, hinweis, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).apply {
            textSize = 20f
            gravity = Gravity.CENTER
        }

    /**
     * Starts empty and is filled later with error messages for the card it sits under.
     */
    private fun meldungText(): TextView = g.text(this, "", 14.5f, g.ROSE_600).apply {
        setPadding(0, g.dp(this@PinActivity, 10), 0, 0)
    }

    /** Die Arbeit läuft nie im UI-Thread; das Ergebnis kommt dorthin zurück. */
    private fun imHintergrund(arbeit: () -> Boolean, fertig: (Boolean) -> Unit) {
        // A second call while a job is still running is dropped without calling fertig.
        if (beschaeftigt) return
        beschaeftigt = true
        Thread {
            val erfolg = arbeit()
            runOnUiThread {
                beschaeftigt = false
                // The callback is skipped if the activity is already finishing, so no views of a
                // closing screen are touched.
                if (!isFinishing) fertig(erfolg)
            }
        }.start()
    }

    // --- PRUEFEN: Vorab-PIN -------------------------------------------------

    private fun pruefen() {
        // Only the exact extra "bereich" gets the My space subtitle; any other value, including
        // the default "einstellungen", gets the settings text.
        val ziel = if (intent.getStringExtra(EXTRA_ZIEL) == "bereich") tr("für Mein Bereich", "for My space")
                   else tr("für die Einstellungen", "for settings")
        val inhalt = g.seite(this, tr("PIN eingeben", "Enter PIN"), ziel)
        val karte = g.karte(this)
        val feld = pinFeld("PIN")
        val meldung = meldungText()
        karte.addView(feld)
        karte.addView(g.knopf(this, tr("Öffnen", "Open")) {
            val eingabe = feld.text.toString()
            // The text is copied on the UI thread before the check runs in the background.
            imHintergrund({ Passwort.pruefen(this, eingabe) }) { ok ->
                if (ok) {
                    // Marks the session as unlocked for the caller before the screen returns
                    // RESULT_OK.
                    Sitzung.offen = true
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // A wrong PIN clears the field so the next attempt starts empty.
                    feld.text.clear()
                    meldung.text = tr("Die PIN stimmt nicht.", "That PIN is not correct.")
                }
            }
        })
        karte.addView(meldung)
        inhalt.addView(karte)
        inhalt.addView(g.knopf(this, tr("PIN vergessen?", "Forgot PIN?"), Gestaltung.Art.LEISE) {
            // Switches modes in place and re-runs the dispatch in onResume, which now builds the
            // reset screen.
            modus = ZURUECKSETZEN
            onResume()
        })
        inhalt.addView(g.fuss(this))
        feld.requestFocus()
    }

    // --- ZURUECKSETZEN: PIN vergessen ---------------------------------------

    private fun zuruecksetzen() {
        val inhalt = g.seite(this, tr("PIN zurücksetzen", "Reset PIN"))

        inhalt.addView(g.karte(this, hintergrund = g.SAGE_50, rand = g.SAGE_200).also {
            it.addView(g.hinweis(this, tr(
                "Das ändert nur die PIN. Dein Schutz, deine Bereiche und deine Einstellungen bleiben, wie sie sind. Tagebuch und Inhalte bleiben erhalten.",
                "This only changes the PIN. Your protection, your categories, and your settings stay as they are. Your journal and content are kept.")))
        })

        // Weg 1 — Wiederherstellungscode, den man sich per Mail geschickt hat.
        val weg1 = g.karte(this, tr("Weg 1 · Wiederherstellungscode", "Option 1 · Recovery code"))
        weg1.addView(g.hinweis(this, tr(
            "Den Code hast du beim Festlegen der PIN bekommen und dir an deine eigene Mail-Adresse geschickt.",
            "You got this code when you set the PIN and sent it to your own email address.")))
        val codeFeld = g.feld(this, tr("z. B. K7Q2-AB3D-9XMP", "e.g. K7Q2-AB3D-9XMP"),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        val codeMeldung = meldungText()
        weg1.addView(codeFeld)
        weg1.addView(g.knopf(this, tr("Code prüfen", "Check code")) {
            val eingabe = codeFeld.text.toString()
            imHintergrund({ Passwort.codePruefen(this, eingabe) }) { ok ->
                if (ok) onResume() else codeMeldung.text = tr("Der Code passt nicht.", "That code does not match.")
            }
        })
        weg1.addView(codeMeldung)
        inhalt.addView(weg1)

        // Weg 2 — 24 Stunden Wartezeit, nur mit automatischer Uhrzeit
        // ("Automatisch" bei Datum & Uhrzeit).
        val weg2 = g.karte(this, tr("Weg 2 · 24 Stunden warten", "Option 2 · Wait 24 hours"))
        // 0L means no waiting time has been started; any other value is the moment from which a
        // new PIN is allowed.
        val wartenAb = Passwort.resetAb(this)
        when {
            wartenAb == 0L -> {
                weg2.addView(g.hinweis(this, tr(
                    "Nach 24 Stunden kannst du eine neue PIN festlegen. Du kannst das jederzeit abbrechen.",
                    "After 24 hours, you can set a new PIN. You can cancel anytime.")))
                weg2.addView(g.knopf(this, tr("Wartezeit starten", "Start waiting time"), Gestaltung.Art.ZWEIT) {
                    // The wait is only started with automatic time switched on, the same condition
                    // Schutz uses for its time limits.
                    if (!Schutz.autoZeit(this)) {
                        Toast.makeText(this, tr(
                            "Bitte zuerst unter Datum und Uhrzeit \u201eAutomatisch\u201c einschalten.",
                            "Please turn on \"Automatic\" under Date & time first."),
                            Toast.LENGTH_LONG).show()
                    } else {
                        Passwort.resetStarten(this)
                        onResume()
                    }
                })
            }
            // Waiting time started and still in the future.
            System.currentTimeMillis() < wartenAb -> {
                weg2.addView(g.hinweis(this, tr(
                    "Wartezeit läuft. Neue PIN möglich ab ${zeit(wartenAb)}.",
                    "Waiting time is running. New PIN possible from ${zeit(wartenAb)}.")))
                weg2.addView(g.knopf(this, tr("Wartezeit abbrechen", "Cancel waiting time"), Gestaltung.Art.WARNUNG) {
                    Passwort.resetAbbrechen(this)
                    onResume()
                })
            }
            else -> weg2.addView(g.hinweis(this, tr(
                "Die Wartezeit ist vorbei. Bitte in den Android-Einstellungen \u201eDatum und Uhrzeit automatisch\u201c einschalten.",
                "The waiting time is over. Please turn on \"Automatic date & time\" in Android settings.")))
        }
        inhalt.addView(weg2)

        // Weg 3 — Code vom Beobachter.
        if (Beobachter.eingerichtet(this)) {
            val weg3 = g.karte(this, tr("Weg 3 · Code vom Beobachter", "Option 3 · Code from your partner"))
            weg3.addView(g.hinweis(this, tr(
                "Dein Beobachter bekommt einen Code, der nur die PIN zurücksetzt. Andere Einstellungen lassen sich damit nicht ändern.",
                "Your partner gets a code that only resets the PIN. It can't change any other settings.")))
            weg3.addView(g.knopf(this, tr("Code anfordern", "Request code"), Gestaltung.Art.ZWEIT) {
                // Hands the request to FreigabeActivity with the PIN action.
                startActivity(FreigabeActivity.intent(this, Beobachter.Aktion.PIN))
            })
            inhalt.addView(weg3)
        }

        inhalt.addView(g.fuss(this))
    }

    // --- SETZEN / AENDERN ---------------------------------------------------

    private fun neuSetzen(zuruecksetzen: Boolean) {
        // Whether a PIN already exists decides the title and whether the current PIN must be
        // entered.
        val vorhanden = Passwort.gesetzt(this)
        val inhalt = g.seite(
            this,
            tr(if (vorhanden) "PIN ändern" else "PIN festlegen", if (vorhanden) "Change PIN" else "Set PIN"),
            tr(
                "Eine PIN für beide Wege: Startbild → Mein Bereich und App-Symbol → Einstellungen. Sie schützt deine Privatsphäre, nicht die Sperre.",
                "One PIN for both routes: start screen \u2192 My space and app icon \u2192 settings. It protects your privacy, not the block."))

        val karte = g.karte(this)
        // The current-PIN field exists only when changing a PIN outside the reset path; in reset
        // mode it is null and an empty string is passed as the old PIN.
        val alt = if (vorhanden && !zuruecksetzen) pinFeld(tr("Bisherige PIN", "Current PIN")).also { karte.addView(it) } else null
        val neu = pinFeld(tr("Neue PIN (mind. 4 Zeichen)", "New PIN (at least 4 characters)"))
        val wiederholen = pinFeld(tr("Neue PIN wiederholen", "Repeat new PIN"))
        val meldung = meldungText()
        karte.addView(neu)
        karte.addView(wiederholen)
        karte.addView(g.knopf(this, tr("Speichern", "Save")) {
            val s = neu.text.toString()
            when {
                // Checked here before any background work, for example "123" (3 characters) gets
                // the message at once.
                s.length < 4 ->
                    meldung.text = tr("Die PIN braucht mindestens 4 Zeichen.",
                        "The PIN needs at least 4 characters.")
                s != wiederholen.text.toString() ->
                    meldung.text = tr("Die beiden Eingaben sind verschieden.", "The two entries do not match.")
                else -> speichern(alt?.text?.toString() ?: "", s, meldung)
            }
        })
        karte.addView(meldung)
        inhalt.addView(karte)

        if (vorhanden && !zuruecksetzen) {
            inhalt.addView(g.knopf(this, tr("PIN entfernen", "Remove PIN"), Gestaltung.Art.WARNUNG) {
                // Removing needs the current PIN typed in; an empty field stops here.
                if (alt?.text.isNullOrEmpty()) {
                    meldung.text = tr("Bitte zuerst die bisherige PIN eingeben.", "Please enter your current PIN first.")
                } else {
                    // An empty new PIN is the removal request; the ENTFERNT result in speichern
                    // then ends the screen.
                    speichern(alt?.text?.toString() ?: "", "", meldung)
                }
            })
            inhalt.addView(g.knopf(this, tr("Neuen Wiederherstellungscode erzeugen", "Create a new recovery code"), Gestaltung.Art.LEISE) {
                // The dialog only appears if Passwort.codeErneuern returns a code; null shows
                // nothing.
                Passwort.codeErneuern(this)?.let(::codeZeigen)
            })
        }
        inhalt.addView(g.fuss(this))
    }

    private fun speichern(alt: String, neu: String, meldung: TextView) {
        // Written on the background thread and read in the callback after runOnUiThread; the job
        // always returns true, so the Boolean carries no meaning here.
        var ergebnis: Passwort.Ergebnis = Passwort.Ergebnis.FALSCH
        imHintergrund({ ergebnis = Passwort.setzen(this, alt, neu); true }) {
            when (val e = ergebnis) {
                is Passwort.Ergebnis.Gesetzt -> {
                    Sitzung.offen = true
                    codeZeigen(e.code)
                }
                Passwort.Ergebnis.ENTFERNT -> { setResult(RESULT_OK); finish() }
                // Also returned for a wrong current PIN, which is why the message names the
                // current PIN.
                Passwort.Ergebnis.FALSCH -> meldung.text = tr("Die bisherige PIN stimmt nicht.", "Your current PIN is not correct.")
                Passwort.Ergebnis.ZU_KURZ -> meldung.text = tr(
                    "Die PIN braucht mindestens 4 Zeichen.",
                    "The PIN needs at least 4 characters.")
            }
        }
    }

    /** Zeigt den Wiederherstellungscode einmalig an, mit der Möglichkeit, ihn sich selbst zu mailen. */
    private fun codeZeigen(code: String) {
        // Vertical layout with side padding that holds the hint and the code inside the dialog.
        val inhalt = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(g.dp(this@PinActivity, 22), g.dp(this@PinActivity, 8), g.dp(this@PinActivity, 22), 0)
        }
        inhalt.addView(g.hinweis(this, tr(
            "Mit diesem Code setzt du die PIN zurück, falls du sie vergisst. Schick ihn dir an deine eigene Mail-Adresse. GlowWard speichert ihn nicht lesbar und zeigt ihn nur jetzt.",
            "Use this code to reset your PIN if you forget it. Send it to your own email address. GlowWard stores it in unreadable form and only shows it now.")))
        inhalt.addView(g.text(this, code, 22f, g.SAGE_800).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            gravity = Gravity.CENTER
            // Selectable so the code can be copied by hand.
            setTextIsSelectable(true)
            setPadding(0, g.dp(this@PinActivity, 12), 0, g.dp(this@PinActivity, 4))
        })
        AlertDialog.Builder(this)
            .setTitle(tr("Wiederherstellungscode", "Recovery code"))
            .setView(inhalt)
            .setCancelable(false)
            .setPositiveButton(tr("An mich mailen", "Email it to me")) { _, _ ->
                // Without a mail app the code is shown again, so it is not lost.
                if (mailen(this, code)) fertig() else {
                    Toast.makeText(this, tr("Keine Mail-App gefunden.", "No email app found."), Toast.LENGTH_LONG).show()
                    codeZeigen(code)
                }
            }
            .setNegativeButton(tr("Notiert", "Noted")) { _, _ -> fertig() }
            .show()
    }

    private fun fertig() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Formats a millisecond timestamp as medium date and short time in the device's default
     * locale.
     */
    private fun zeit(ms: Long): String {
        return DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT
        ).format(Date(ms))
    }

    companion object {
        const val EXTRA_MODUS = "modus"
        const val SETZEN = "setzen"
        const val ZURUECKSETZEN = "zuruecksetzen"
        const val PRUEFEN = "pruefen"
        const val EXTRA_ZIEL = "ziel"

        /**
         * Without an explicit target the check screen shows the settings subtitle.
         */
        fun intent(c: Context, modus: String, ziel: String = "einstellungen") =
            Intent(c, PinActivity::class.java).putExtra(EXTRA_MODUS, modus).putExtra(EXTRA_ZIEL, ziel)

        /** Öffnet einen Mail-Entwurf mit dem Code; verschickt wird nichts von selbst. */
        fun mailen(c: Context, code: String): Boolean {
            val text = tr(
                "Mein GlowWard-Wiederherstellungscode für die PIN:\n\n$code\n\nIn GlowWard unter \u201ePIN vergessen?\u201c eingeben. Diese Mail nicht weiterleiten.",
                "My GlowWard recovery code for the PIN:\n\n$code\n\nEnter it in GlowWard under \"Forgot PIN?\". Do not forward this email.")
            // A mailto link without a recipient, so the user fills in their own address; subject
            // and body are URI-encoded so spaces and line breaks survive.
            val uri = Uri.parse("mailto:?subject=" + Uri.encode(tr("GlowWard: Wiederherstellungscode", "GlowWard: Recovery code")) + "&body=" + Uri.encode(text))
            try {
                // SENDTO with a mailto URI reaches mail apps only; if none exists the start throws
                // and false is returned.
                c.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                return true
            } catch (_: Exception) { return false /* keine Mail-App */ }
        }
    }
}
