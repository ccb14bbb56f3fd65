/*
 * Launches the app through the launcher intent from the merged manifest, as a home screen would,
 * and prints the visible texts. It checks that the launcher entry is an alias pointing at
 * MainActivity and that the first start opens the quick start. It also checks that after an icon
 * switch only the chosen alias is left as a launcher entry.
 */
package de.brimero.klarblick

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** Startet die Launcher-Aktivität über das echte Manifest und gibt die sichtbaren Texte aus. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Skips views that are not VISIBLE, together with their children, and drops blank texts.
     */
    private fun texte(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherStartetMainActivity() {
        val ctx = RuntimeEnvironment.getApplication()
        val start = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        // targetActivity is set only on an activity-alias, so this also shows that the launcher
        // entry is an alias.
        assertEquals(MainActivity::class.java.name, ctx.packageManager.resolveActivity(start, 0)!!.activityInfo.targetActivity)
        val a = Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
        val sichtbar = texte(a.window.decorView)
        sichtbar.forEach { println(it) }
        assertTrue(sichtbar.contains("GlowWard"))
        // Beim ersten Start öffnet sich der Schnellstart.
        val naechste = shadowOf(a).nextStartedActivity
        assertEquals(AnleitungActivity::class.java.name, naechste.component!!.className)
        // Nach dem Wechsel des Symbols bleibt genau ein Eintrag im Launcher.
        Symbol.setzen(a, Symbol.NOTIZEN)
        val eintraege = ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName), 0)
        // Only the SymbolNotizen alias may still answer MAIN/LAUNCHER; the alias used at start
        // must no longer appear.
        assertEquals(listOf("de.brimero.klarblick.SymbolNotizen"), eintraege.map { it.activityInfo.name })
    }
}
