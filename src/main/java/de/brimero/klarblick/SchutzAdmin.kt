/*
 * Device administrator that keeps GlowWard from being uninstalled while protection runs. The
 * companion reports whether it and the Waechter accessibility service are active, builds the
 * system request to activate it, and signs it off once removal has been released.
 */
package de.brimero.klarblick

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

class SchutzAdmin : DeviceAdminReceiver() {
    companion object {
        private fun komponente(c: Context) = ComponentName(c, SchutzAdmin::class.java)
        private fun dpm(c: Context) = c.getSystemService(DevicePolicyManager::class.java)

        fun aktiv(c: Context): Boolean = dpm(c)?.isAdminActive(komponente(c)) == true

        /** Ist die Schutzwache (Waechter) in den Bedienungshilfen eingeschaltet? */
        fun waechterAktiv(c: Context): Boolean {
            val an = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            val waechter = ComponentName(c, Waechter::class.java)
            return an.split(':').any { ComponentName.unflattenFromString(it) == waechter }
        }

        fun anmeldenIntent(c: Context): Intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, komponente(c))
            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, c.getString(R.string.admin_beschreibung))

        fun abmelden(c: Context) { if (aktiv(c)) dpm(c)?.removeActiveAdmin(komponente(c)) }
    }
}
