/*
 * Checks the accessibility service's reaction to a settings window showing its own name and
 * description. The service must press back and start FreigabeActivity with the ENTFERNEN action,
 * so turning it off goes through a partner release.
 */
package de.brimero.klarblick

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaechterTest {
    @Test
    fun englischeSchutzseiteGehtZurueckUndFordertFreigabe() {
        val ctx = RuntimeEnvironment.getApplication()
        // Setup is marked finished before the service is created, so the service runs as on a
        // configured device.
        ctx.getSharedPreferences("einrichtung", Context.MODE_PRIVATE).edit().putBoolean("abgeschlossen", true).apply()
        val w = Robolectric.buildService(Waechter::class.java).create().get()
        // The window root carries the service name and its child the description, both taken from
        // the app's own string resources.
        val seite = AccessibilityNodeInfo.obtain().apply { text = ctx.getString(R.string.waechter_name) }
        shadowOf(seite).addChild(AccessibilityNodeInfo.obtain().apply { text = ctx.getString(R.string.waechter_beschreibung) })
        shadowOf(w).setRootInActiveWindow(seite)
        // The event is reported as coming from com.android.settings.
        w.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            .apply { packageName = "com.android.settings" })
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(w).globalActionsPerformed)
        val freigabe = shadowOf(w).nextStartedActivity
        assertEquals(FreigabeActivity::class.java.name, freigabe.component!!.className)
        assertEquals(Beobachter.Aktion.ENTFERNEN.zeichen.toString(), freigabe.getStringExtra(FreigabeActivity.EXTRA_AKTION))
    }
}
