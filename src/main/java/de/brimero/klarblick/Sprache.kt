/*
 * tr returns the German text only when the default locale's language is "de", and it checks this
 * anew on every call.
 */
package de.brimero.klarblick

import java.util.Locale

/**
 * Die Oberfläche ist deutsch oder englisch, nach der Gerätesprache. Alles andere
 * fällt ins Englische zurück.
 */
object Sprache {
    val deutsch: Boolean get() = Locale.getDefault().language == "de"
}

fun tr(de: String, en: String): String = if (Sprache.deutsch) de else en
