/*
 * Offers two DNS sources, each with a German and an English description. The choice itself is
 * never stored: get reads the Cloudflare consent flag through Einwilligung, and set writes that
 * flag, so CLOUDFLARE maps to true and NETZWERK to false.
 */
package de.brimero.klarblick

import android.content.Context

// Wahl der DNS-Quelle. Gespeichert wird sie allein über die Einwilligung
// zu Cloudflare.
enum class Anbieter(private val titelDe: String, private val titelEn: String) {
    CLOUDFLARE(
        titelDe = "Cloudflare for Families, verschlüsselt: sperrt Millionen " +
            "Erwachsenenseiten zusätzlich. Cloudflare (USA) sieht die " +
            "aufgerufenen Domainnamen, nicht Inhalte oder Suchbegriffe. " +
            "Nur mit deiner Einwilligung.",
        titelEn = "Cloudflare for Families, encrypted: additionally blocks " +
            "millions of adult sites. Cloudflare (USA) sees the domain " +
            "names you visit, not content or search terms. Only with your consent.",
    ),
    NETZWERK(
        titelDe = "Nur eigene Sperrliste: Anfragen gehen wie ohne App an den " +
            "DNS-Server des Netzes (Router bzw. Anbieter). Kein zusätzlicher " +
            "Dienst, aber weniger Schutz.",
        titelEn = "Own block list only: requests go to your network's DNS " +
            "server (router or provider), as they would without the app. No " +
            "additional service, but less protection.",
    );

    /**
     * Computed on every read rather than stored, so each access takes whatever tr returns at that
     * moment.
     */
    val titel: String get() = tr(titelDe, titelEn)

    companion object {
        // NETZWERK is the result whenever consent is not given, so it is the default before any
        // choice is made.
        fun get(context: Context): Anbieter =
            if (Einwilligung.cloudflare(context)) CLOUDFLARE else NETZWERK

        fun set(context: Context, anbieter: Anbieter) {
            // Choosing NETZWERK passes false and so withdraws the Cloudflare consent.
            Einwilligung.cloudflareSetzen(context, anbieter == CLOUDFLARE)
        }
    }
}
