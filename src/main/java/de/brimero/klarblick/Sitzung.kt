/*
 * Counts activities that are started but not yet stopped, using lifecycle callbacks registered on
 * the application. When that count falls to zero, it records the time and closes the session at
 * once if the screen is off. It also closes the session when an activity starts while none is
 * visible and more than KULANZ_MS have passed since that recorded time.
 */
package de.brimero.klarblick

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock

/**
 * Merkt sich, ob die Sitzung offen ist. Sie schließt sich, wenn beim Verlassen
 * von Klarblick der Bildschirm aus ist oder wenn Klarblick länger als
 * [KULANZ_MS] nicht sichtbar war.
 */
object Sitzung : Application.ActivityLifecycleCallbacks {

    /** Ist die Sitzung gerade offen? */
    @Volatile var offen = false

    /** Solange wie [offen] nach dem letzten Verlassen von Klarblick bleibt. */
    private const val KULANZ_MS = 60_000L

    private var angemeldet = false
    private var sichtbar = 0
    private var verlassenUm = 0L

    fun anmelden(app: Application) {
        // Registering twice would deliver every callback twice and count each start double, so
        // repeated calls return here.
        if (angemeldet) return
        angemeldet = true
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Keine unserer Oberflächen war sichtbar, und das länger als die Kulanzzeit:
        // Dann schließt sich die Sitzung. Ein Wechsel zwischen zwei unserer Seiten
        // lässt "offen" stehen.
        if (sichtbar == 0 && SystemClock.elapsedRealtime() - verlassenUm > KULANZ_MS) {
            offen = false
        }
        sichtbar++
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped so that a stop without a matching start cannot make the count negative.
        sichtbar = (sichtbar - 1).coerceAtLeast(0)
        if (sichtbar > 0) return
        // Example: the app is left at 100000 ms and started again at 170000 ms, a gap of 70000 >
        // 60000, so offen becomes false. Before any stop, verlassenUm is 0, so the first start
        // closes the session once the device has been up longer than KULANZ_MS.
        verlassenUm = SystemClock.elapsedRealtime()
        // Bildschirm aus beim Verlassen: Sitzung sofort schließen.
        if (!(activity.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive) offen = false
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
