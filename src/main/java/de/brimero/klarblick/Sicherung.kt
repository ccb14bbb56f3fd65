/*
 * Automatic backup of the app's own settings (own list, exceptions, mode, provider, waiting time,
 * browser pause, partner) as JSON into a document the user picked once. Reading a backup back in
 * only tightens: entries and stricter values are taken, nothing that FreigabeActivity would have to
 * release is loosened.
 */
package de.brimero.klarblick

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object Sicherung {
    private const val PREFS = "sicherung"
    private const val ABSTAND_MS = 24L * 60 * 60 * 1000

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun eingerichtet(c: Context) = prefs(c).getString("ziel", null) != null

    /** Systemdialog, in dem der Nutzer die Sicherungsdatei anlegt. */
    fun zielIntent(): Intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/json").putExtra(Intent.EXTRA_TITLE, "glowward-sicherung.json")

    fun einlesenIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/json")

    fun einrichten(c: Context, ziel: Uri) {
        try {
            c.contentResolver.takePersistableUriPermission(ziel,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (_: Exception) { /* nicht jeder Anbieter vergibt dauerhafte Rechte */ }
        prefs(c).edit().putString("ziel", ziel.toString()).putLong("zeit", 0L).apply()
        wennFaellig(c)
    }

    /** Schreibt eine Sicherung, wenn die letzte länger als einen Tag her ist. */
    fun wennFaellig(c: Context) {
        val ziel = prefs(c).getString("ziel", null) ?: return
        if (System.currentTimeMillis() - prefs(c).getLong("zeit", 0L) < ABSTAND_MS) return
        c.contentResolver.openOutputStream(Uri.parse(ziel), "wt")?.use { it.write(daten(c).toString().toByteArray()) }
        prefs(c).edit().putLong("zeit", System.currentTimeMillis()).apply()
    }

    private fun daten(c: Context): JSONObject {
        val b = c.getSharedPreferences("beobachter", Context.MODE_PRIVATE)
        return JSONObject()
            .put("eigene", JSONArray(Blocklist.eigene(c).toList()))
            .put("erlaubt", JSONArray(Blocklist.erlaubt(c).toList()))
            .put("modus", Modus.get(c).id)
            .put("anbieter", Anbieter.get(c).name)
            .put("wartezeit", Freigabe.stunden(c))
            .put("browserpause", Browserpause.minuten(c))
            .put("beobachter", JSONObject(b.all.filterKeys { it in BEOBACHTER }))
    }

    private val BEOBACHTER = setOf("name", "mail", "geraet", "schluessel", "probelauf")

    /** Liest eine Sicherung ein, ohne den Schutz zu lockern. Liefert false bei unlesbarer Datei. */
    fun einlesen(c: Context, quelle: Uri): Boolean {
        val json = try {
            JSONObject(c.contentResolver.openInputStream(quelle)?.use { it.readBytes().decodeToString() } ?: return false)
        } catch (_: Exception) { return false }
        json.optJSONArray("eigene")?.let { for (i in 0 until it.length()) Blocklist.add(c, it.getString(i)) }
        // Ausnahmen lockern; sie bleiben nur, wo sie schon bestehen.
        json.optJSONArray("erlaubt")?.let { a ->
            val gesichert = (0 until a.length()).map { a.getString(it) }.toSet()
            Blocklist.erlaubt(c).filter { it !in gesichert }.forEach { Blocklist.ausnahmeEntfernen(c, it) }
        }
        Modus.entries.firstOrNull { it.id == json.optString("modus") }?.let { Modus.set(c, it) }
        if (json.optString("anbieter") == Anbieter.CLOUDFLARE.name) Anbieter.set(c, Anbieter.CLOUDFLARE)
        Freigabe.verlaengern(c, json.optInt("wartezeit", 0))
        Browserpause.verschaerfen(c, json.optInt("browserpause", 0))
        val b = json.optJSONObject("beobachter")
        // Ein Beobachter wird nur ergänzt, nie ersetzt: Wechseln braucht eine Freigabe.
        if (b != null && b.has("schluessel") && !Beobachter.eingerichtet(c)) {
            val e = c.getSharedPreferences("beobachter", Context.MODE_PRIVATE).edit()
            for (k in BEOBACHTER) if (b.has(k)) {
                val v = b.get(k); if (v is Boolean) e.putBoolean(k, v) else e.putString(k, v.toString())
            }
            e.apply()
        }
        return true
    }
}
