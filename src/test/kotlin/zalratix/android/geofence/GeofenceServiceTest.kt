/*
 * Runs GeofenceService and the provider-change receiver under Robolectric, and reads back through
 * GeofencingClient.registered() which geofences were handed to the geofencing client. Geofences
 * are seeded with store() in the string-set form the app reads. Starting the service registers
 * them, each new start command re-reads the preferences, and destroying the service empties the
 * list. A last test toggles the GPS and network providers and sends the providers-changed
 * broadcast, checking that the receiver starts or stops the service.
 */
package zalratix.android.geofence

import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zalratix.android.AppRun
import zalratix.android.R

@RunWith(RobolectricTestRunner::class)
class GeofenceServiceTest {
    private val app = AppRun.context
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun store(id: Int, latitude: Double, longitude: Double, radius: Double) {
        // Each entry is a key=value string. The radius is in kilometres, as the check that 1.5
        // becomes 1500f below shows.
        prefs.edit().putStringSet("geofence-$id", setOf("geofenceId=$id", "locationId=7", "latitude=$latitude",
            "longitude=$longitude", "radius=$radius", "userId=42")).commit()
    }

    @Test
    fun everyStoredGeofenceIsRegisteredAndTheServiceRunsInTheForeground() {
        store(11, 45.5, -73.6, 1.5)
        store(12, 46.8, -71.2, 0.5)
        val controller = Robolectric.buildService(GeofenceService::class.java, Intent(app, GeofenceService::class.java))
        val service = controller.create().startCommand(0, 1).get()
        // Idling the main looper lets posted registration work finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle()

        val registered = GeofencingClient.registered().sortedBy { it.requestId }
        assertEquals(listOf("geofence-11", "geofence-12"), registered.map { it.requestId })
        // A radius of 1.5 km is registered as 1500 metres.
        assertEquals(1500f, registered[0].radius, 0.01f)
        assertEquals(46.8, registered[1].latitude, 0.0)
        // Exit and dwell are both requested, combined into one bit mask.
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL, registered[0].transitionTypes)
        assertEquals(app.getString(R.string.foreground_title), shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)

        prefs.edit().remove("geofence-12").commit()
        // After geofence-12 is removed, a second start command leaves only 11. Each start
        // therefore replaces the registered set instead of adding to it.
        controller.startCommand(0, 2)
        assertEquals(listOf("geofence-11"), GeofencingClient.registered().map { it.requestId })

        controller.destroy()
        assertTrue(GeofencingClient.registered().isEmpty())
    }

    @Test
    fun withNothingStoredTheServiceStopsItself() {
        val service = Robolectric.buildService(GeofenceService::class.java).create().startCommand(0, 1).get()
        // With no geofence keys stored, the start command makes the service stop itself and
        // register nothing.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(GeofencingClient.registered().isEmpty())
    }

    @Test
    fun providersTurningOnStartTheServiceAndTurningOffStopsItOnce() {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val receiver = GeofenceOnLocationProviderChange()
        val changed = Intent(LocationManager.PROVIDERS_CHANGED_ACTION)
        store(11, 45.5, -73.6, 1.5)

        // With both providers on and a geofence stored, the broadcast starts the service.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        receiver.onReceive(app, changed)
        assertEquals(GeofenceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        receiver.onReceive(app, changed)
        assertEquals(GeofenceService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A second broadcast while GPS is still off stops nothing more, so the receiver acts only
        // on a change of state.
        receiver.onReceive(app, changed)
        assertEquals(null, shadowOf(app).nextStoppedService)
    }
}
