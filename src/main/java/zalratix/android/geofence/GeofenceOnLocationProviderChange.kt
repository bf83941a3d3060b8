/*
 * Reacts to location provider change broadcasts by starting GeofenceService when both GPS and
 * network providers are on, and stopping it when either is off while any preference key containing
 * "geofence-" exists. A "gpsWasActive" flag in default shared preferences records the last state,
 * so the stop runs once per outage.
 */
package zalratix.android.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager

class GeofenceOnLocationProviderChange : BroadcastReceiver() {
    private val tag = "PROVIDER_CHANGE"
    private var isGpsEnabled: Boolean = true
    private var isNetworkEnabled: Boolean = true
    override fun onReceive(context: Context, intent: Intent) {
        // A null action compares as null to true and is ignored; matches requires the whole action
        // string to fit the pattern.
        if (intent.action?.matches(Regex("android.location.PROVIDERS_CHANGED")) == true) {
            val i = Intent(context, GeofenceService::class.java)
            val locationManager = (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // If only one provider is on, the else branch runs, so the service is stopped.
            if (isGpsEnabled && isNetworkEnabled) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
                prefs.putBoolean("gpsWasActive", true)
                prefs.apply()
                // From Android O on, a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(i)
                else
                    context.startService(i)
            } else if (PreferenceManager.getDefaultSharedPreferences(context).all.filter { it.key.contains("geofence-") }.isNotEmpty()) {
                // Stop the geofence service only once, when a provider goes off while geofences are stored
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gpsWasActive", false)) {
                    Log.i(tag, "The location provider is turned OFF")
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    prefs.putBoolean("gpsWasActive", false)
                    prefs.apply()
                    context.stopService(i)
                }
            }
        }
    }
}
