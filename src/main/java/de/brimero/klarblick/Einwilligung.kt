/*
 * Stores the user's consents in a private preferences file, each together with the time it was
 * given.
 */
package de.brimero.klarblick

import android.content.Context

/**
 * Einwilligungen in die Nutzungsbedingungen und in die Nutzung von Cloudflare.
 */
object Einwilligung {
    private const val PREFS = "einwilligung"

    /** Stand der Nutzungsbedingungen – bei Änderung neu fragen lassen */
    const val FASSUNG = "2026-12-15"

    /**
     * Recomputed on every read rather than fixed once.
     */
    val BEDINGUNGEN: String
        get() = tr("https://anbieter.example/nutzungsbedingungen/", "https://anbieter.example/en/terms/")
    val DATENSCHUTZ: String
        get() = tr("https://anbieter.example/datenschutz/", "https://anbieter.example/en/privacy/")
    const val KAUFEN = "https://anbieter.example/"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Acceptance is the stored version string, so a changed FASSUNG no longer matches and the
     * terms must be accepted again.
     */
    fun bedingungenAkzeptiert(c: Context) =
        prefs(c).getString("bedingungen", null) == FASSUNG

    /** Default ist AUS. */
    fun cloudflare(c: Context) = prefs(c).getBoolean("cloudflare", false)

    /** Wurde schon einmal nach Cloudflare gefragt? */
    fun cloudflareGefragt(c: Context) = prefs(c).contains("cloudflare")

    fun bedingungenSpeichern(c: Context) = prefs(c).edit()
        .putString("bedingungen", FASSUNG)
        .putLong("bedingungen_zeit", System.currentTimeMillis())
        .apply()

    /**
     * Storing false still counts as asked, because cloudflareGefragt only checks that the key
     * exists.
     */
    fun cloudflareSetzen(c: Context, an: Boolean) = prefs(c).edit()
        .putBoolean("cloudflare", an)
        .putLong("cloudflare_zeit", System.currentTimeMillis())
        .apply()
}
