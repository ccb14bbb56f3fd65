/*
 * Builds the screen where the user sets up a Beobachter and, once one exists, sees its status.
 * onCreate creates the page header once, and onResume calls render, which rebuilds everything
 * below the header. Beobachter.eingerichtet decides whether render shows the setup form or the
 * status view. The form checks the name and secret word, passes the word as a char array to
 * Beobachter.einrichten on a background thread, then renders again on the UI thread. The status
 * view starts FreigabeActivity for a test run or a change, and sends the guide by mail or the
 * share sheet.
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
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

/**
 * Beobachter einrichten und verwalten.
 */
class BeobachterActivity : Activity() {

    /**
     * Page container returned by g.seite; it is lateinit, so onCreate must assign it before
     * onResume calls render.
     */
    private lateinit var root: LinearLayout
    private val g = Gestaltung

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = g.seite(
            this,
            tr("Beobachter", "Partner"),
            tr("Ein Mensch deines Vertrauens gibt Lockerungen frei.",
               "Someone you trust approves any loosening."),
        )
    }

    override fun onResume() {
        super.onResume()
        // Rendering on every resume, not only in onCreate, means coming back from FreigabeActivity
        // shows the current state, such as whether a test run has been done.
        render()
    }

    private fun render() {
        // Keeps the first two children of root, which exist before any render, and drops the rest,
        // so repeated renders do not stack cards; with 7 children, index 2 is removed five times.
        while (root.childCount > 2) root.removeViewAt(2)
        if (Beobachter.eingerichtet(this)) renderStatus() else renderEinrichtung()

        // The guide card gets tighter vertical padding, 14 dp left and right and 6 dp top and
        // bottom, to fit its single row.
        val h = g.karte(this).also {
            it.setPadding(g.dp(this, 14), g.dp(this, 6), g.dp(this, 14), g.dp(this, 6))
        }
        h.addView(g.zeile(
            this,
            tr("Anleitung: Beobachter", "Guide: Partner"),
            tr("So funktionieren Codes und Notfall-Freigabe",
               "How codes and emergency release work"),
        ) { startActivity(AnleitungActivity.intent(this, "beobachter")) })
        root.addView(h)
        root.addView(g.fuss(this))
    }

    /** Einrichten des Beobachters. Das Geheimwort gibt er selbst ein. */
    private fun renderEinrichtung() {
        val k = g.karte(
            this,
            tr("1 · Wer ist dein Beobachter?", "1 · Who is your partner?"),
        )
        k.addView(g.hinweis(
            this,
            tr("Nur er kann Einträge entfernen, den Schutz pausieren oder " +
               "abschwächen. Dafür schickst du ihm einen Code, er erzeugt auf " +
               "seiner Beobachter-Seite einen Freischaltcode. Es läuft nichts " +
               "über einen Server.",
               "Only they can remove entries or pause or weaken protection. " +
               "For that, you send them a code, and they create a release " +
               "code on their partner page. Nothing goes through a server."),
        ))
        val name = g.feld(this, tr("Name des Beobachters", "Partner's name"))
        val mail = g.feld(
            this, tr("E-Mail des Beobachters (optional)", "Partner's email (optional)"),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        )
        k.addView(name)
        k.addView(mail)
        root.addView(k)

        // Das Geheimwort des Beobachters.
        val k2 = g.karte(
            this,
            tr("2 · Geheimwort, nur für den Beobachter",
               "2 · Secret word, for your partner only"),
            g.SAGE_50,
            g.SAGE_200,
        )
        k2.addView(g.hinweis(
            this,
            tr("Diesen Teil füllt dein Beobachter selbst aus, am besten " +
               "wenn ihr zusammen seid: Er wählt ein Geheimwort mit mindestens " +
               "10 Zeichen und merkt es sich gut. Am sichersten ist ein " +
               "gewürfelter Vorschlag aus vier zufälligen Wörtern. Selbst " +
               "ausgedachte Wörter, Namen oder Sprüche lassen sich viel " +
               "leichter erraten. GlowWard speichert das Geheimwort nicht, nur " +
               "einen daraus abgeleiteten Schlüssel, der das Gerät nicht " +
               "verlässt.",
               "Your partner fills this part in themselves, ideally when you " +
               "are together. They choose a secret word with at least 10 " +
               "characters and remember it well. The safest option is a rolled " +
               "suggestion of four random words. Words, names, or quotes " +
               "people make up are much easier to guess. GlowWard does not " +
               "store the secret word, only a key derived from it, which never " +
               "leaves the device."),
        ))
        val geheim = g.feld(
            this, tr("Geheimwort des Beobachters", "Partner's secret word"),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
        )
        // Excludes this field and its descendants from autofill, so autofill services neither fill
        // nor offer to save the partner's word on this device.
        geheim.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        val geheim2 = g.feld(
            this, tr("Geheimwort wiederholen", "Repeat secret word"),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
        )
        geheim2.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        k2.addView(g.knopf(
            this, tr("Geheimwort würfeln", "Roll a secret word"), Gestaltung.Art.ZWEIT,
        ) { wuerfeln(geheim, geheim2) })
        k2.addView(geheim)
        k2.addView(geheim2)
        val fehler = g.text(this, "", 14f, g.ROSE_600).also {
            it.setPadding(0, g.dp(this, 8), 0, 0)
        }
        // Declared before assignment so the click lambda can refer to its own button and disable
        // it.
        lateinit var weiter: Button
        weiter = g.knopf(
            this, tr("Beobachter einrichten", "Set up partner"),
        ) {
            // Checks run in order (name, length, match) and only the first failing message is
            // shown; a 7-character word gets the length message even if the repeat differs.
            val text = geheim.text.toString()
            when {
                name.text.isBlank() ->
                    fehler.text = tr("Bitte einen Namen eintragen.", "Please enter a name.")
                text.length < 10 ->
                    fehler.text = tr("Das Geheimwort braucht mindestens 10 Zeichen.",
                        "The secret word needs at least 10 characters.")
                text != geheim2.text.toString() ->
                    fehler.text = tr("Die beiden Geheimwörter sind verschieden.",
                        "The two secret words do not match.")
                else -> {
                    // Das Einrichten läuft abseits des UI-Threads.
                    weiter.isEnabled = false
                    // The error line doubles as a status line here, so its colour switches from
                    // ROSE_600 to SLATE_600; the button disabled above keeps a second tap from
                    // starting setup again.
                    fehler.setTextColor(g.SLATE_600)
                    fehler.text = tr("Wird eingerichtet …", "Setting up …")
                    // The word is copied into a char array and both fields are cleared before the
                    // thread starts, so the text no longer sits in the input fields.
                    val zeichen = text.toCharArray()
                    geheim.text.clear()
                    geheim2.text.clear()
                    Thread {
                        Beobachter.einrichten(this, name.text.toString().trim(),
                            mail.text.toString().trim(), zeichen)
                        // Overwrites the char array with spaces once einrichten has returned.
                        zeichen.fill(' ')
                        // Toast and render must run on the UI thread; render rebuilds the page and
                        // shows the status view once eingerichtet reports true.
                        runOnUiThread {
                            Toast.makeText(this,
                                tr("Beobachter eingerichtet", "Partner set up"),
                                Toast.LENGTH_SHORT).show()
                            render()
                        }
                    }.start()
                }
            }
        }
        k2.addView(weiter)
        k2.addView(fehler)
        root.addView(k2)
    }

    /**
     * Zeigt einen gewürfelten Vorschlag für das Geheimwort. Übernommen wird er
     * in beide Felder, auf Wunsch wird neu gewürfelt.
     */
    private fun wuerfeln(geheim: EditText, geheim2: EditText) {
        // Each call draws a fresh suggestion; "Roll again" calls this method again, opening a new
        // dialog, and only "Use it" writes the word into both fields, so the repeat check passes.
        val wort = Wuerfel.vorschlag()
        AlertDialog.Builder(this)
            .setTitle(tr("Vorschlag für das Geheimwort", "Suggested secret word"))
            .setMessage(
                tr("$wort\n\nNur der Beobachter sollte das sehen. Er schreibt es auf " +
                   "oder speichert es auf seinem eigenen Handy, etwa im " +
                   "Passwort-Manager. Auf der Beobachter-Seite tippt er es genau " +
                   "so ein, mit Bindestrichen.",
                   "$wort\n\nOnly your partner should see this. They write it down or " +
                   "save it on their own phone, for example in a password " +
                   "manager. On the partner page, they type it in exactly like " +
                   "this, with hyphens."))
            .setPositiveButton(tr("Übernehmen", "Use it")) { _, _ ->
                geheim.setText(wort)
                geheim2.setText(wort)
            }
            .setNeutralButton(tr("Neu würfeln", "Roll again")) { _, _ ->
                wuerfeln(geheim, geheim2)
            }
            .setNegativeButton(tr("Abbrechen", "Cancel"), null)
            .show()
    }

    /** Eingerichtet: Name, Geräte-ID, Probelauf und Wechsel des Beobachters. */
    private fun renderStatus() {
        val k = g.karte(this, tr("Eingerichtet", "Set up"))
        // The partner's name is shown large in the serif face at 22 sp.
        k.addView(g.text(this, Beobachter.name(this), 22f, g.SAGE_800).also {
            it.typeface = g.SERIF
        })
        // The mail line appears only when an address was stored, since the address is optional in
        // the setup form.
        Beobachter.mail(this).takeIf { it.isNotEmpty() }?.let {
            k.addView(g.text(this, it, 14f, g.SLATE_600))
        }
        k.addView(g.trenner(this).also {
            // Casts the divider's layout params to LinearLayout.LayoutParams to set 14 dp above
            // and 10 dp below, which relies on g.trenner having set params of that type.
            val lp = it.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = g.dp(this, 14); lp.bottomMargin = g.dp(this, 10)
        })
        k.addView(g.label(this, tr("Geräte-ID", "Device ID")))
        // The device ID is monospaced and selectable so it can be read out or copied; the guide
        // text shows it as the prefix of a code such as ID-E-123456.
        k.addView(g.text(this, Beobachter.geraet(this), 20f, g.SLATE_800).also {
            it.typeface = Typeface.MONOSPACE
            it.setTextIsSelectable(true)
        })
        root.addView(k)

        // probelaufGemacht picks both the hint text and the button style: PRIMAER before the first
        // test run, ZWEIT afterwards.
        root.addView(g.karte(this, tr("Probelauf", "Test run")).also { karte ->
            karte.addView(g.hinweis(
                this,
                if (Beobachter.probelaufGemacht(this))
                    tr("Der Probelauf hat geklappt. Du kannst ihn jederzeit wiederholen.",
                       "The test run worked. You can repeat it anytime.")
                else
                    tr("Mach am besten gleich einen Probelauf: Dein Beobachter " +
                       "erzeugt einen Freischaltcode, du gibst ihn ein. So wisst " +
                       "ihr beide, dass es klappt.",
                       "It is best to do a test run right away: your partner creates " +
                       "a release code, and you enter it. That way you both know it works."),
            ))
            karte.addView(g.knopf(
                this, tr("Probelauf starten", "Start test run"),
                if (Beobachter.probelaufGemacht(this)) Gestaltung.Art.ZWEIT
                else Gestaltung.Art.PRIMAER,
            ) { startActivity(FreigabeActivity.intent(this, Beobachter.Aktion.TEST)) })
            karte.addView(g.knopf(
                this, tr("Anleitung an Beobachter senden", "Send guide to partner"),
                Gestaltung.Art.ZWEIT,
            ) { anleitungSenden() })
        })

        // Changing or removing the partner goes through FreigabeActivity with Aktion.WECHSEL, the
        // same release screen the test run uses, and is shown in the warning style with a 14 dp
        // top margin.
        root.addView(g.knopf(
            this, tr("Beobachter wechseln oder entfernen", "Change or remove partner"),
            Gestaltung.Art.WARNUNG,
        ) { startActivity(FreigabeActivity.intent(this, Beobachter.Aktion.WECHSEL)) }
            .also { (it.layoutParams as LinearLayout.LayoutParams).topMargin = g.dp(this, 14) })
    }

    /** Die Anleitung an den Beobachter, mit Geräte-ID und Link zur Partnerseite. */
    private fun anleitungSenden() {
        // The name and device ID are filled in when the method runs, and tr picks the German or
        // English text.
        val text = tr(
"""Hallo ${Beobachter.name(this)},

danke, dass du mein Beobachter in GlowWard bist.

So funktioniert es: Wenn ich etwas lockern will, schicke ich dir einen Code wie ${Beobachter.geraet(this)}-E-123456. Öffne dann die Beobachter-Seite, gib den Code und dein Geheimwort ein und schick mir den Freischaltcode zurück, wenn du einverstanden bist. Die Seite rechnet alles in deinem Browser, es wird nichts gesendet.

Beobachter-Seite: https://partnerseite.example/beobachter/

Bitte bewahre dein Geheimwort gut auf.
""",
"""Hello ${Beobachter.name(this)},

thank you for being my partner in GlowWard.

Here is how it works: when I want to loosen something, I send you a code like ${Beobachter.geraet(this)}-E-123456. Then open the partner page, enter the code and your secret word, and send me the release code back if you agree. The page does all the math in your browser. Nothing is sent.

Partner page: https://partnerseite.example/beobachter/

Please keep your secret word safe.
""")
        val empfaenger = Beobachter.mail(this)
        // With an address, uses ACTION_SENDTO with a mailto URI; the recipient, subject and body
        // are each passed through Uri.encode so spaces, line breaks and "&" do not break the
        // query. Without an address, opens a chooser for a plain-text share.
        val intent = if (empfaenger.isNotEmpty())
            Intent(Intent.ACTION_SENDTO).setData(Uri.parse(
                "mailto:" + Uri.encode(empfaenger) + "?subject=" +
                Uri.encode(tr("GlowWard: Du bist mein Beobachter",
                              "GlowWard: You are my partner")) + "&body=" + Uri.encode(text)))
        else
            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text),
                tr("Anleitung senden", "Send guide"))
        // startActivity throws when no app can handle the intent; the exception is caught and
        // reported in a toast instead of crashing.
        try {
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this,
                tr("Kein passendes Programm gefunden.", "No matching app found."),
                Toast.LENGTH_SHORT).show()
        }
    }
}
