/*
 * Builds Klarblick's screens in code from a light/dark palette, two typefaces, a stored appearance
 * choice and factory functions that return ready-styled Android views. Every colour getter reads
 * the shared flag dunkel at the moment it is accessed, and default colour arguments are evaluated
 * on each call. Because of this, seite, which copies the current night mode into dunkel, has to
 * run before the rest of a screen is built. The factories build on one another: form draws rounded
 * surfaces, welle wraps them in a ripple for knopf and zeile, and wahl and haken set their text
 * through zweizeilig. Callers add the views they get back to the column that seite returns.
 */
package de.brimero.klarblick

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

/**
 * Oberflächenbausteine von Klarblick: Farbpalette, Schriften und einfache Views
 * für Seiten, Karten, Knöpfe, Felder und Listenzeilen.
 */
object Gestaltung {

    // Goldrand hervorgehobener Zeilen, in beiden Darstellungen gleich.
    const val GOLD_400 = 0xFFE7B84A.toInt()

    // Die Palette folgt [dunkel]; jede Farbe hat eine Hell- und eine Dunkelfassung.
    @Volatile
    var dunkel = false
    /**
     * Picks the light or dark ARGB value and narrows it to Int; the bit pattern is kept, so opaque
     * colours become negative Ints. The colours below are getters, not stored values, so each
     * access follows the current dunkel.
     */
    private fun f(hell: Long, dunkelFarbe: Long) = (if (dunkel) dunkelFarbe else hell).toInt()

    // Grundflächen
    val SAND_50 get() = f(0xFFFAF8F5, 0xFF141A17)
    val SAND_200 get() = f(0xFFE6DFD5, 0xFF34403A)
    val SAGE_50 get() = f(0xFFF2F6F4, 0xFF1A2620)      // Salbei-Tönung
    val SAGE_200 get() = f(0xFFC5D9CD, 0xFF2F4A3B)
    val SAGE_600 get() = f(0xFF496A57, 0xFF7FB394)     // Marke / Primäre Handlung
    val SAGE_800 get() = f(0xFF2D4236, 0xFFCFE3D6)     // Überschriften
    val SLATE_800 get() = f(0xFF2C3531, 0xFFE4E9E6)    // Fließtext
    val SLATE_600 get() = f(0xFF525E58, 0xFFA9B5AE)    // Untertitel
    val SLATE_400 get() = f(0xFF8A9690, 0xFF77847D)    // Marginalien, Beschriftungen
    val GOLD_50 get() = f(0xFFFFF8E6, 0xFF2A2414)
    val GOLD_600 get() = f(0xFFB45309, 0xFFF0B35A)     // Hervorhebung
    val ROSE_600 get() = f(0xFFB4413B, 0xFFE57B73)
    val WEISS get() = f(0xFFFFFFFF, 0xFF1E2622)

    // Statuszeile
    val STATUS_TEXT get() = f(0xFFD5E3DA, 0xFF2D4236)
    val STATUS_PUNKT get() = f(0xFF8FD3A8, 0xFF2F7A50)

    /** Liegt die Darstellung gerade auf dunkel? */
    fun istDunkel(c: Context): Boolean =
        (c.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * Created once when the object is initialised; unlike the colours, these do not depend on
     * dunkel.
     */
    val SERIF: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    val MITTEL: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /** Manuelle Darstellungswahl, gespeichert als Ordinalzahl: System folgen (Standard),
     *  fest hell oder fest dunkel. */
    enum class Darstellung(private val titelDe: String, private val titelEn: String, val modus: Int) {
        // The stored preference is the ordinal, not modus, so reordering these entries changes
        // what saved choices mean.
        SYSTEM("Wie das System", "System default", 0),
        HELL("Hell", "Light", 1),
        DUNKEL("Dunkel", "Dark", 2);
        val titel get() = tr(titelDe, titelEn)
    }

    /**
     * An unset preference gives 0 and so SYSTEM; an out-of-range number such as 5 or -1 makes
     * getOrNull return null, which also falls back to SYSTEM.
     */
    fun darstellung(c: Context): Darstellung =
        Darstellung.entries.getOrNull(
            c.getSharedPreferences("gestaltung", Context.MODE_PRIVATE).getInt("darstellung", 0)
        ) ?: Darstellung.SYSTEM

    fun darstellungSetzen(c: Context, d: Darstellung) {
        // apply() writes asynchronously. Below API 31 only this preference changes and nothing
        // here alters the app's night mode.
        c.getSharedPreferences("gestaltung", Context.MODE_PRIVATE)
            .edit().putInt("darstellung", d.ordinal).apply()
        // Ab Android 12 übernimmt das System den Nachtmodus der App.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            c.getSystemService(UiModeManager::class.java)?.setApplicationNightMode(
                when (d) {
                    // Following the system maps to MODE_NIGHT_AUTO rather than a fixed mode.
                    Darstellung.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
                    Darstellung.HELL -> UiModeManager.MODE_NIGHT_NO
                    Darstellung.DUNKEL -> UiModeManager.MODE_NIGHT_YES
                }
            )
        }
    }

    /**
     * Truncates toward zero: with density 2.75, dp(18) is 49.5 and becomes 49 px.
     */
    fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    @JvmName("dpVon") fun dp(c: Context, v: Int): Int = c.dp(v)

    // --- Formen: ein Rand, abgerundete Ecken, Klarblick-Farben ---

    fun form(c: Context, farbe: Int, radius: Int, rand: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(farbe)
            // The radius is given in dp and converted, while the stroke, when a colour is given,
            // is always 1 dp wide.
            cornerRadius = c.dp(radius).toFloat()
            if (rand != null) setStroke(c.dp(1), rand)
        }

    /**
     * Ripple über der bereits gebauten Fläche [inhalt]; die Maske hat dieselbe
     * abgerundete Form.
     */
    private fun welle(c: Context, inhalt: GradientDrawable, radius: Int, wellenfarbe: Int): RippleDrawable =
        RippleDrawable(ColorStateList.valueOf(wellenfarbe), inhalt, form(c, Color.WHITE, radius))

    /**
     * Grundgerüst einer Seite: sandfarbener Hintergrund, Serif-Überschrift,
     * optionale Unterzeile und ein Scroller. Liefert die innere Leinwand zurück.
     */
    fun seite(a: Activity, titel: String, unterzeile: String? = null): LinearLayout {
        // Darstellung vor dem Aufbau übernehmen, damit die Palette stimmt.
        dunkel = istDunkel(a)
        // The returned column; callers add all further content to it.
        val leinwand = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(18), a.dp(28), a.dp(18), a.dp(32))
        }
        leinwand.addView(TextView(a).apply {
            text = titel
            textSize = 30f
            typeface = SERIF
            setTextColor(SAGE_800)
        })
        if (unterzeile != null) {
            leinwand.addView(text(a, unterzeile, 15f, SLATE_600).apply {
                setPadding(0, a.dp(4), 0, 0)
            })
        }
        // Replaces the activity's whole content view. isFillViewport stretches short content to
        // the screen height so the sand background fills it.
        a.setContentView(ScrollView(a).apply {
            setBackgroundColor(SAND_50)
            isFillViewport = true
            addView(leinwand)
        })
        return leinwand
    }

    /**
     * Eine ruhige Inhaltskarte. [label] wird als Marginalie in Schiefer
     * darüber gesetzt, danach kommt der Inhalt.
     */
    fun karte(
        c: Context, label: String? = null, hintergrund: Int = WEISS, rand: Int? = SAND_200
    ): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        // The default arguments WEISS and SAND_200 are evaluated on each call, so they follow
        // dunkel as it stands then.
        background = form(c, hintergrund, 20, rand)
        setPadding(c.dp(18), c.dp(16), c.dp(18), c.dp(16))
        // The 14 dp top margin spaces cards stacked in seite's column.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = c.dp(14) }
        // The qualifier sends the call to the label function rather than to the String parameter
        // of the same name.
        if (label != null) addView(this@Gestaltung.label(c, label))
    }

    fun label(c: Context, t: String, farbe: Int = SLATE_400): TextView = TextView(c).apply {
        // Kotlin's uppercase() is locale-independent, so captions look the same in every locale.
        text = t.uppercase()
        textSize = 11.5f
        letterSpacing = 0.1f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(farbe)
        setPadding(0, 0, 0, c.dp(8))
    }

    fun text(c: Context, t: CharSequence, groesse: Float = 15f, farbe: Int = SLATE_800): TextView =
        TextView(c).apply {
            text = t
            textSize = groesse
            setTextColor(farbe)
            // Keeps the line gap at 1.2 times the font's normal spacing; every text and hint uses
            // this.
            setLineSpacing(0f, 1.2f)
        }

    /** Erklärtext in Schiefer, etwas zurückgenommen. */
    fun hinweis(c: Context, t: CharSequence): TextView = text(c, t, 14f, SLATE_600).apply {
        setPadding(0, c.dp(2), 0, c.dp(6))
    }

    enum class Art { PRIMAER, ZWEIT, LEISE, WARNUNG }

    /** Knopf in einer der [Art]-Stufen; [aktion] läuft beim Antippen. */
    fun knopf(c: Context, t: String, art: Art = Art.PRIMAER, aktion: () -> Unit): Button =
        Button(c).apply {
            text = t
            isAllCaps = false
            textSize = 15f
            typeface = MITTEL
            // Removes the default Button's press elevation animation so the flat rounded surface
            // stays flat.
            stateListAnimator = null
            minHeight = c.dp(48)
            setPadding(c.dp(18), c.dp(12), c.dp(18), c.dp(12))
            // The third value is the border colour; null means form draws no stroke, as for
            // PRIMAER and LEISE.
            val (flaeche, schrift, rand) = when (art) {
                Art.PRIMAER -> Triple(SAGE_600, WEISS, null)
                Art.ZWEIT -> Triple(SAGE_50, SAGE_600, SAGE_200)
                Art.LEISE -> Triple(Color.TRANSPARENT, SAGE_600, null)
                Art.WARNUNG -> Triple(WEISS, ROSE_600, SAND_200)
            }
            // Welle: weiß auf der Primärfläche, sonst salbeigetönt
            background = welle(
                c, form(c, flaeche, 14, rand), 14,
                if (art == Art.PRIMAER) 0x33FFFFFF else
                    if (dunkel) 0x337FB394 else 0x22496A57
            )
            // Text colour is set after the background so both come from the same art choice.
            setTextColor(schrift)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = c.dp(10) }
            setOnClickListener { aktion() }
        }

    /** Knöpfe gleich breit nebeneinander. */
    fun nebeneinander(c: Context, vararg knoepfe: View): LinearLayout =
        LinearLayout(c).apply {
            // Each child gets width 0 and weight 1, so the row's width is split evenly; three
            // buttons take a third each.
            orientation = LinearLayout.HORIZONTAL
            // Without this, buttons whose labels wrap to different line counts would be shifted to
            // a shared text baseline instead of keeping their tops level.
            isBaselineAligned = false
            knoepfe.forEachIndexed { i, b ->
                b.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    topMargin = c.dp(10)
                    if (i > 0) leftMargin = c.dp(10)
                }
                addView(b)
            }
        }

    fun feld(c: Context, hinweis: String, typ: Int = InputType.TYPE_CLASS_TEXT): EditText =
        EditText(c).apply {
            this.hint = hinweis
            // The caller's InputType flags, e.g. TYPE_CLASS_NUMBER, decide the keyboard; the
            // default is plain text.
            inputType = typ
            textSize = 16f
            setTextColor(SLATE_800)
            setHintTextColor(SLATE_400)
            background = form(c, WEISS, 12, SAND_200)
            minHeight = c.dp(48)
            setPadding(c.dp(14), c.dp(12), c.dp(14), c.dp(12))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = c.dp(10) }
        }

    /**
     * Eine Listenzeile: Titel, optional eine Erklärung darunter, rechts ein
     * Zeichen oder Wert [rechts]. Mit [aktion] antippbar ([aktion] null = nur
     * Anzeige); [hervor] hebt die Zeile in Gold hervor.
     */
    fun zeile(
        c: Context, titel: String, unter: String? = null, rechts: String = "\u203A",
        rechtsFarbe: Int = SLATE_400, hervor: Boolean = false, aktion: (() -> Unit)?
    ): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = c.dp(52)
        // Highlighted rows get more inner space (14/14/12/14 dp) than plain rows (4/10/4/10 dp).
        setPadding(c.dp(if (hervor) 14 else 4), c.dp(if (hervor) 14 else 10),
            c.dp(if (hervor) 12 else 4), c.dp(if (hervor) 14 else 10))
        addView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            addView(text(c, titel, if (hervor) 17f else 16f,
                if (hervor) SAGE_800 else SLATE_800).apply { typeface = MITTEL })
            if (unter != null) addView(text(c, unter, 13.5f, SLATE_600).apply {
                setPadding(0, c.dp(2), 0, 0)
            })
        })
        // Only the default chevron is drawn at 24 sp; any other value in rechts, such as a number,
        // uses 14 sp. Highlighting overrides rechtsFarbe with GOLD_600.
        addView(text(c, rechts, if (rechts == "\u203A") 24f else 14f,
            if (hervor) GOLD_600 else rechtsFarbe).apply {
            typeface = MITTEL; setPadding(c.dp(12), 0, 0, 0)
        })
        // Only highlighted rows set their own layout params; plain rows keep whatever the parent
        // assigns.
        if (hervor) layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = c.dp(8) }
        // Without an action the row gets no background at all, so a highlighted row that is not
        // tappable shows no gold surface or border.
        if (aktion != null) {
            val flaeche = form(c, if (hervor) GOLD_50 else Color.TRANSPARENT, 12)
            // The 2 dp border uses the fixed GOLD_400, which is the same in both modes.
            if (hervor) flaeche.setStroke(c.dp(2), GOLD_400)
            background = welle(
                c, flaeche,
                12, if (dunkel) 0x337FB394 else 0x22496A57
            )
            setOnClickListener { aktion() }
        }
    }

    fun trenner(c: Context): View = View(c).apply {
        setBackgroundColor(SAND_200)
        // 1 dp high and full width, with 2 dp above and below.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, c.dp(1)).apply {
            topMargin = c.dp(2); bottomMargin = c.dp(2)
        }
    }

    /**
     * Auswahlpunkt — lesbarer Titel, Beschreibung in Schiefer. [titel] wird
     * an ": " in Titel und Beschreibung geteilt und zweizeilig gesetzt.
     */
    fun wahl(c: Context, titel: String): RadioButton {
        // Splits at the first ": " only. "Streng: nur Text" gives head "Streng" and rest "nur
        // Text". A title without the separator gives an empty rest and one line.
        val kopf = titel.substringBefore(": ")
        val rest = titel.substringAfter(": ", "")
        return RadioButton(c).apply {
            // RadioGroup tracks the checked button by view id, so each choice needs a unique one.
            id = View.generateViewId()
            text = zweizeilig(c, kopf, rest)
            buttonTintList = ColorStateList.valueOf(SAGE_600)
            setLineSpacing(0f, 1.15f)
            setPadding(c.dp(10), c.dp(10), 0, c.dp(10))
            // RadioGroup.LayoutParams because these are meant to sit inside a RadioGroup; haken
            // uses LinearLayout params instead.
            layoutParams = RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
    }

    /** Kontrollkästchen mit derselben Zweiteilung. */
    fun haken(c: Context, titel: String, unter: String): CheckBox = CheckBox(c).apply {
        text = zweizeilig(c, titel, unter)
        buttonTintList = ColorStateList.valueOf(SAGE_600)
        setLineSpacing(0f, 1.15f)
        setPadding(c.dp(10), c.dp(8), 0, c.dp(8))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * TextAppearanceSpan sizes are pixels, hence the dp conversions.
     */
    private fun zweizeilig(c: Context, kopf: String, rest: String): SpannableStringBuilder {
        val s = SpannableStringBuilder(kopf)
        s.setSpan(
            TextAppearanceSpan(
                "sans-serif-medium", Typeface.NORMAL, c.dp(16),
                ColorStateList.valueOf(SLATE_800), null
            ), 0, s.length, 0
        )
        // An empty rest adds neither the line break nor the second span, so the text is just the
        // head.
        if (rest.isNotEmpty()) {
            s.append("\n")
            val v = s.length
            // Capitalises only the first character, so "nur Text" becomes "Nur Text".
            s.append(rest.replaceFirstChar { it.uppercase() })
            s.setSpan(
                TextAppearanceSpan(
                    null, Typeface.NORMAL, (c.dp(14) * 0.96).toInt(),
                    ColorStateList.valueOf(SLATE_600), null
                ), v, s.length, 0
            )
        }
        return s
    }

    fun fuss(c: Context): TextView =
        text(c, "Beispielwerk \u00b7 beispielwerk.example", 12.5f, SLATE_400).apply {
            // Centred footer with 24 dp of space above, in the muted margin colour.
            gravity = Gravity.CENTER
            setPadding(0, c.dp(24), 0, 0)
        }
}
