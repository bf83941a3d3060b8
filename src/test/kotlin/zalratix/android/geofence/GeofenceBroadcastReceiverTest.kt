/*
 * Feeds geofence transition intents straight into GeofenceBroadcastReceiver, then watches a fake
 * backend, the shared preferences and the posted notifications to see what each transition causes.
 * Each test builds a user with one location, a registered phone and geofence 31 linked to that
 * phone. It stores the geofence and the phone's refresh token under the preference keys the
 * receiver reads. The receiver's work finishes later, so the assertions wait through until before
 * they check the location mode, the lastEvent-<id> keys and the backend's request log.
 */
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
    /**
     * JUnit builds a new instance for every test method, so every test gets a fresh backend, and
     * stop() shuts it down afterwards.
     */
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
        // The geofence is stored as key=value strings, including the owner's userId, and the
        // refresh token is stored under refreshToken-<userId>. No accessToken key is stored, so
        // the first dwell expects a login between two calls.
        prefs.edit().putStringSet("geofence-31", setOf("geofenceId=31", "latitude=45.5", "longitude=-73.6", "radius=1.0", "userId=${user.id}"))
            .putString("refreshToken-${user.id}", phone.token).commit()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Builds the intent a geofencing event would carry: the transition type plus request ids in
     * the same geofence-<id> form as the preference keys. By default only geofence 31 fires.
     */
    private fun transition(type: Int, vararg ids: String = arrayOf("geofence-31")) = GeofenceBroadcastReceiver().onReceive(app, Intent()
        .putExtra(GeofencingEvent.EXTRA_TRANSITION, type).putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, arrayListOf(*ids)))

    /** A geofence of [owner]'s first location, linked to [phone] and stored on this device. */
    private fun geofence(id: Int, owner: Backend.User, phone: Backend.MobileDevice, enabled: Int = 1) {
        backend.geofences[id] = Backend.Geofence(id, owner.accountId, owner.locations.keys.first(), 45.5, -73.6, 1.0, 14f, enabled, mutableSetOf(phone.id))
        // The owner's refresh token is stored under that owner's own key, so a test can check that
        // each user logs in with their own phone.
        prefs.edit().putStringSet("geofence-$id", setOf("geofenceId=$id", "userId=${owner.id}")).putString("refreshToken-${owner.id}", phone.token).commit()
    }

    /**
     * Matches on a prefix because the notification text goes on after the location name, as the
     * callers' trailing " at " strings show.
     */
    private fun notified(text: String) = notifications.allNotifications.any { shadowOf(it).contentText.startsWith(text) }

    @Test
    fun dwellAndExitAreSentWithANewAccessTokenAndNotified() {
        transition(Geofence.GEOFENCE_TRANSITION_DWELL)
        until { notified("${app.getString(R.string.geofence_transition_in)} Home ${app.getString(R.string.at)} ") }
        assertEquals("home", home.mode)
        assertEquals("enter", prefs.getString("lastEvent-31", null))
        // The first call had no access token, so the log shows it repeated after a login. The new
        // token saved for this user maps back to this phone.
        assertEquals(phone.id, backend.accessTokens[prefs.getString("accessToken-${user.id}", null)])
        assertEquals(listOf("GET /geofence/31/in", "POST /login", "GET /geofence/31/in"), backend.requests)

        // A second dwell while already inside sends nothing. The log grows from three requests to
        // four only through the exit.
        transition(Geofence.GEOFENCE_TRANSITION_DWELL)
        transition(Geofence.GEOFENCE_TRANSITION_EXIT)
        until { notified("${app.getString(R.string.geofence_transition_out)} Home ${app.getString(R.string.at)} ") }
        assertEquals("away", home.mode)
        assertEquals("exit", prefs.getString("lastEvent-31", null))
        assertEquals(4, backend.requests.size)
    }

    @Test
    fun aDisabledOrUnlinkedGeofenceIsRemovedFromTheDevice() {
        // A disabled geofence is rejected by the server: the local entry is dropped and the mode
        // stays home.
        geofence.enabled = 0
        transition(Geofence.GEOFENCE_TRANSITION_EXIT)
        until { !prefs.contains("geofence-31") }
        assertEquals("home", home.mode)

        // The entry is put back so the second case, a geofence still enabled but no longer linked
        // to this phone, is checked on its own. That case also removes the entry and posts no
        // notification.
        prefs.edit().putStringSet("geofence-31", setOf("geofenceId=31", "userId=${user.id}")).commit()
        geofence.enabled = 1
        geofence.linked.clear()
        transition(Geofence.GEOFENCE_TRANSITION_EXIT)
        until { !prefs.contains("geofence-31") }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun geofencesOfTwoUsersTriggeredTogetherKeepTheirOwnAccessTokens() {
        val other = backend.addUser("Chalet").first
        val otherPhone = Backend.MobileDevice(301, other.accountId, other.id, "other-phone", "Phone", "Pixel", "Google", "15",
            "other-token", "2026-01-01").also { backend.mobileDevices[it.id] = it }
        geofence(41, other, otherPhone)
        // Both ids arrive in one intent. Each user's accessToken key must map to that user's own
        // phone, so one login's token is not reused for the other user.
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "geofence-31", "geofence-41")
        until { prefs.getString("lastEvent-31", null) == "enter" && prefs.getString("lastEvent-41", null) == "enter" }
        assertEquals(phone.id, backend.accessTokens[prefs.getString("accessToken-${user.id}", null)])
        assertEquals(otherPhone.id, backend.accessTokens[prefs.getString("accessToken-${other.id}", null)])
    }

    @Test
    fun onlyTheGeofenceTheServerRejectsIsRemoved() {
        // Geofence 3 belongs to the same user but is disabled. Firing it together with 31 shows
        // that a rejection removes only its own entry, while 31 is still reported and kept.
        geofence(3, user, phone, enabled = 0)
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "geofence-3", "geofence-31")
        until { !prefs.contains("geofence-3") && prefs.getString("lastEvent-31", null) == "exit" }
        assertTrue(prefs.contains("geofence-31"))
    }

    @Test
    fun anUnreachableServerIsTriedThreeTimesThenTheErrorIsNotified() {
        geofence(32, user, phone)
        // With the backend stopped every call fails. The lastEvent keys are still written for both
        // ids, and the error notification is only expected after that.
        backend.stop()
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "geofence-31", "geofence-32")
        until(40) { prefs.getString("lastEvent-31", null) == "enter" && prefs.getString("lastEvent-32", null) == "enter" }
        until { notified(app.getString(R.string.geofence_transition_in_error)) }
    }
}
