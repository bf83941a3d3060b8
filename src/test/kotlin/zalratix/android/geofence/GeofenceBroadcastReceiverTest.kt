package zalratix.android.geofence

import android.app.NotificationManager
import android.content.Intent
import androidx.preference.PreferenceManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zalratix.android.AppRun
import zalratix.android.AppRun.until
import zalratix.android.R
import zalratix.backend.Backend

@RunWith(RobolectricTestRunner::class)
class GeofenceBroadcastReceiverTest {
    private val backend = AppRun.backend()
    private val app = AppRun.context
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val user = backend.addUser("Home").first
    private val home = user.locations.values.single()
    private val phone = Backend.MobileDevice(300, user.accountId, user.id, "this-phone", "Phone", "Pixel", "Google", "15",
        "phone-token", "2026-01-01").also { backend.mobileDevices[it.id] = it }
    private val geofence = Backend.Geofence(31, user.accountId, home.id, 45.5, -73.6, 1.0, 14f, 1, mutableSetOf(phone.id))
        .also { backend.geofences[it.id] = it }
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    init {
        prefs.edit().putStringSet("geofence-31", setOf("geofenceId=31", "latitude=45.5", "longitude=-73.6", "radius=1.0", "userId=${user.id}"))
            .putString("refreshToken-${user.id}", phone.token).commit()
    }

    @After
    fun stop() = backend.stop()

    private fun transition(type: Int) = GeofenceBroadcastReceiver().onReceive(app, Intent()
        .putExtra(GeofencingEvent.EXTRA_TRANSITION, type).putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, arrayListOf("geofence-31")))

    private fun notified(text: String) = notifications.allNotifications.any { shadowOf(it).contentText.startsWith(text) }

    @Test
    fun dwellAndExitAreSentWithANewAccessTokenAndNotified() {
        transition(Geofence.GEOFENCE_TRANSITION_DWELL)
        until { notified("${app.getString(R.string.geofence_transition_in)} Home ${app.getString(R.string.at)} ") }
        assertEquals("home", home.mode)
        assertEquals("enter", prefs.getString("lastEvent-31", null))
        assertEquals(phone.id, backend.accessTokens[prefs.getString("accessToken-${user.id}", null)])
        assertEquals(listOf("GET /geofence/31/in", "POST /login", "GET /geofence/31/in"), backend.requests)

        transition(Geofence.GEOFENCE_TRANSITION_DWELL)
        transition(Geofence.GEOFENCE_TRANSITION_EXIT)
        until { notified("${app.getString(R.string.geofence_transition_out)} Home ${app.getString(R.string.at)} ") }
        assertEquals("away", home.mode)
        assertEquals("exit", prefs.getString("lastEvent-31", null))
        assertEquals(4, backend.requests.size)
    }

    @Test
    fun aDisabledOrUnlinkedGeofenceIsRemovedFromTheDevice() {
        geofence.enabled = 0
        transition(Geofence.GEOFENCE_TRANSITION_EXIT)
        until { !prefs.contains("geofence-31") }
        assertEquals("home", home.mode)

        prefs.edit().putStringSet("geofence-31", setOf("geofenceId=31", "userId=${user.id}")).commit()
        geofence.enabled = 1
        geofence.linked.clear()
        transition(Geofence.GEOFENCE_TRANSITION_EXIT)
        until { !prefs.contains("geofence-31") }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun anUnreachableServerIsTriedThreeTimesThenTheErrorIsNotified() {
        backend.stop()
        transition(Geofence.GEOFENCE_TRANSITION_DWELL)
        until(30) { notified(app.getString(R.string.geofence_transition_in_error)) }
        assertEquals("enter", prefs.getString("lastEvent-31", null))
    }
}
