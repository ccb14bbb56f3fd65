/*
 * Defines the block categories, each with an id, a list file name, German and English title and
 * subtitle, and whether it is on by default. titel and unter call tr on each read, and von maps a
 * shown title in either language back to its entry.
 */
package de.brimero.klarblick

/**
 * Ein Sperrbereich mit Listendatei, Titel und Untertitel in beiden Sprachen.
 */
enum class Bereich(
    val id: String,
    val datei: String,
    private val titelDe: String,
    private val titelEn: String,
    private val unterDe: String,
    private val unterEn: String,
    val standard: Boolean,
) {
    PORNO(
        "porno", "sperrliste.bin",
        "Pornografie", "Pornography",
        "Über 900.000 Seiten, dazu der Filter-Dienst",
        "Over 900,000 sites, plus the filter service",
        standard = true,
    ),
    GLUECKSSPIEL(
        "gluecksspiel", "gluecksspiel.bin",
        "Glücksspiel", "Gambling",
        "Casinos, Sportwetten, Slots, Lotto",
        "Casinos, sports betting, slots, lottery",
        standard = false,
    );

    val titel get() = tr(titelDe, titelEn)
    val unter get() = tr(unterDe, unterEn)

    /**
     * von returns null when no title matches exactly, including case.
     */
    companion object {
        /** Der Bereich zu einem Titel, in beiden Sprachen des Titels. */
        fun von(titel: String): Bereich? =
            entries.firstOrNull { titel == it.titelDe || titel == it.titelEn }
    }
}
