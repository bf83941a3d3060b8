/*
 * Exercises the GeofenceSettings screen against a fake backend whose user has the locations Home
 * and Cottage, editing Home. Each test opens the screen with the extras the page bridge passes and
 * waits for the loading spinner to hide. It then drives the map, the radius slider, the activation
 * switch and the device list. Afterwards it checks the backend's geofences and mobile devices, the
 * geofence-<id>, uuid and token preference keys, and the last script sent to the main page.
 * Location permissions and a last known position are set first, so the map can centre itself.
 */
package zalratix.android.geofence

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zalratix.android.AppRun
import zalratix.android.AppRun.until
import zalratix.android.R
import zalratix.backend.Backend

@RunWith(RobolectricTestRunner::class)
class GeofenceSettingsTest {
    private val backend = AppRun.backend()
    /**
     * The main activity is launched first, so the scripts this screen sends back to the page can
     * be read with AppRun.lastScript.
     */
    private val main = AppRun.launchMain().get()
    private val app = AppRun.context
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * addUser returns the user, a session id and a refresh token as a triple.
     */
    private val account = backend.addUser("Home", "Cottage")
    private val user = account.first
    private val session = account.second
    private val refresh = account.third
    private val home = user.locations.values.first()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.50; longitude = -73.57 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
    }

    @After
    fun stop() = backend.stop()

    private fun open(): GeofenceSettings {
        // These extras mirror what the page bridge passes. The spinner hiding marks the end of the
        // screen's first load from the backend.
        val intent = Intent(app, GeofenceSettings::class.java).putExtra("locationId", home.id).putExtra("locationName", home.name)
            .putExtra("sessionId", session).putExtra("refreshToken", refresh).putExtra("locale", "en").putExtra("userId", user.id)
        val screen = Robolectric.buildActivity(GeofenceSettings::class.java, intent).setup().get()
        until { screen.findViewById<View>(R.id.loadingSpinner).visibility == View.GONE }
        return screen
    }

    private fun map(screen: GeofenceSettings): GoogleMap {
        var map: GoogleMap? = null
        (screen.fragmentManager.findFragmentById(R.id.map) as MapFragment).getMapAsync { map = it }
        until { map != null }
        return map!!
    }

    private fun text(screen: GeofenceSettings, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun rows(screen: GeofenceSettings): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.deviceListView)
        until { list.adapter != null }
        // The RecyclerView gets no real layout pass in tests, so it is measured and laid out by
        // hand before its children can be read. A size of 1000 by 2000 leaves room for every row
        // these tests use.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Device ids continue after the highest existing id, starting at 501 when there are none.
     */
    private fun phone(uniqueId: String) = Backend.MobileDevice(backend.run { (mobileDevices.keys.maxOrNull() ?: 500) + 1 },
        user.accountId, user.id, uniqueId, "Phone", "Pixel", "Google", "Android SDK: 35 (15)", "device-token-$uniqueId", "2026-01-01")
        .also { backend.mobileDevices[it.id] = it }

    @Test
    fun firstSetUpPlacesTheGeofenceOnTheMapSavesItAndUsesThisDevice() {
        val screen = open()
        // The camera starts on the last known location set in init.
        assertEquals(LatLng(45.50, -73.57).latitude, map(screen).cameraPosition.target.latitude, 0.0)
        // A permission result with no entries must not close the screen.
        screen.onRequestPermissionsResult(0, emptyArray(), IntArray(0))
        assertFalse(screen.isFinishing)

        screen.findViewById<Button>(R.id.mapButton).performClick()
        map(screen).click(LatLng(45.52, -73.60))
        val slider = screen.findViewById<SeekBar>(R.id.radiusSlideValue)
        // Progress 9 is fed to the listener as a user change. The circle gets 1.04712854805^10 ×
        // 1000, about 1585 metres, and the label shows the same radius in kilometres, rounded to
        // 1.6.
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 9, true)
        assertEquals("45.52", text(screen, R.id.latitudeVal2))
        // -73.60 is shown as -73.6, the plain Double text without a trailing zero.
        assertEquals("-73.6", text(screen, R.id.longitudeVal2))
        assertEquals("1.6", text(screen, R.id.radiusVal2))
        assertEquals(1.04712854805.pow(10) * 1000, map(screen).circles.single().radius, 0.001)

        // The switch is turned on before saving, so the new geofence is created enabled.
        screen.findViewById<Switch>(R.id.activationSwitch).isChecked = true
        screen.findViewById<Button>(R.id.saveButtonMap).performClick()
        until { backend.geofences.isNotEmpty() }
        val geofence = backend.geofences.values.single()
        assertEquals(45.52, geofence.latitude, 0.0)
        assertEquals(1, geofence.enabled)
        // After saving, the map panel closes and the button reads as an edit rather than a create.
        until { screen.findViewById<View>(R.id.mapLayout).visibility == View.GONE }
        assertEquals(screen.getString(R.string.mapButtonEdit), text(screen, R.id.mapButton))

        // Using the current device registers a new mobile device. It stores that device's unique
        // id as uuid and its token as this user's refresh token, stores the geofence locally with
        // the user id, and starts the geofence service.
        screen.findViewById<Button>(R.id.useCurrentDeviceButton).performClick()
        until { backend.mobileDevices.values.any { geofence.linked.contains(it.id) } }
        val created = backend.mobileDevices.values.single()
        assertEquals(created.uniqueId, prefs.getString("uuid", null))
        assertEquals(created.token, prefs.getString("refreshToken-${user.id}", null))
        until { prefs.contains("geofence-${geofence.id}") }
        assertTrue(prefs.getStringSet("geofence-${geofence.id}", null)!!.contains("userId=${user.id}"))
        assertEquals(GeofenceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(screen.getString(R.string.deviceButtonReplace), text(screen, R.id.useCurrentDeviceButton))
    }

    @Test
    fun anExistingGeofenceIsShownEditedAndSwitchedOff() {
        // Geofence 900 already exists and is linked to a phone whose unique id matches the stored
        // uuid, so the screen counts it as this device.
        val geofence = Backend.Geofence(900, user.accountId, home.id, 45.4, -73.5, 2.0, 14f, 1).also { backend.geofences[it.id] = it }
        val mine = phone("this-phone")
        geofence.linked.add(mine.id)
        prefs.edit().putString("uuid", "this-phone").commit()

        val screen = open()
        assertEquals("45.4", text(screen, R.id.latitudeVal))
        // The summary shows the radius with one decimal and a km suffix, unlike the bare value on
        // the map panel.
        assertEquals("2.0 km", text(screen, R.id.radiusVal))
        assertTrue(screen.findViewById<Switch>(R.id.activationSwitch).isChecked)
        assertTrue(rows(screen).single().findViewById<CheckBox>(R.id.deviceCheck).isChecked)

        screen.findViewById<Button>(R.id.mapButton).performClick()
        map(screen).click(LatLng(45.3, -73.3))
        // Cancel throws away the picked point, so the latitude stays 45.4.
        screen.findViewById<Button>(R.id.cancelButtonMap).performClick()
        assertEquals("45.4", text(screen, R.id.latitudeVal))
        screen.findViewById<Button>(R.id.mapButton).performClick()
        map(screen).click(LatLng(45.45, -73.55))
        screen.findViewById<Button>(R.id.saveButtonMap).performClick()
        until { geofence.latitude == 45.45 }
        assertEquals(-73.55, geofence.longitude, 0.0)
        until { screen.findViewById<View>(R.id.mapLayout).visibility == View.GONE }
        assertEquals("45.45", text(screen, R.id.latitudeVal))
        // Because this device is linked, saving an edited geofence also stores it locally.
        until { prefs.contains("geofence-900") }

        // Switching the geofence off disables it on the backend and removes it from this device.
        screen.findViewById<Switch>(R.id.activationSwitch).isChecked = false
        until { geofence.enabled == 0 }
        until { !prefs.contains("geofence-900") }
    }

    @Test
    fun phonesAreLinkedUnlinkedAndDeleted() {
        val geofence = Backend.Geofence(901, user.accountId, home.id, 45.4, -73.5, 1.0, 14f, 1).also { backend.geofences[it.id] = it }
        val other = phone("tablet")
        val mine = phone("this-phone")
        geofence.linked.add(mine.id)
        prefs.edit().putString("uuid", "this-phone").putStringSet("geofence-901", setOf("geofenceId=901", "userId=${user.id}")).commit()
        val screen = open()
        assertTrue(prefs.contains("geofence-901"))

        // The other phone's row is the one whose name mentions the model but not the
        // current-device marker.
        val otherRow = rows(screen).first { it.findViewById<TextView>(R.id.deviceName).text.contains("Pixel") && !it.findViewById<TextView>(R.id.deviceName).text.contains(screen.getString(R.string.current_device)) }
        // Each click on the checkbox links or unlinks that phone on the backend. Waiting between
        // the clicks keeps the two requests from racing.
        otherRow.findViewById<CheckBox>(R.id.deviceCheck).performClick()
        until { other.id in geofence.linked }
        otherRow.findViewById<CheckBox>(R.id.deviceCheck).performClick()
        until { other.id !in geofence.linked }

        // Deleting goes through a confirmation dialog. Only its positive button removes the
        // device, after which the list shrinks to one row.
        otherRow.findViewById<ImageView>(R.id.rowDelete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { other.id !in backend.mobileDevices }
        until { rows(screen).size == 1 }
        assertEquals(screen.getString(R.string.success_remove_mobile_device), ShadowToast.getTextOfLatestToast())
        assertTrue(mine.id in backend.mobileDevices)
        // The local geofence stays because this phone is still registered and linked.
        assertTrue(prefs.contains("geofence-901"))
    }

    @Test
    fun aPhoneNoLongerRegisteredLosesItsLocalGeofencesAndTokens() {
        // The stored uuid matches no registered device. Opening the screen therefore removes this
        // device's geofence entry, the uuid, and this user's access and refresh tokens.
        Backend.Geofence(903, user.accountId, home.id, 45.4, -73.5, 1.0, 14f, 1).also { backend.geofences[it.id] = it }
        phone("tablet")
        prefs.edit().putString("uuid", "removed-phone").putString("accessToken-${user.id}", "a").putString("refreshToken-${user.id}", "r")
            .putStringSet("geofence-903", setOf("geofenceId=903", "userId=${user.id}")).commit()
        open()
        until { !prefs.contains("geofence-903") }
        assertFalse(prefs.contains("uuid") || prefs.contains("accessToken-${user.id}") || prefs.contains("refreshToken-${user.id}"))
    }

    @Test
    fun withNoPhonesAtAllTheLocalGeofencesAreRemoved() {
        // With no devices on the backend at all, the local entry is removed as well.
        Backend.Geofence(904, user.accountId, home.id, 45.4, -73.5, 1.0, 14f, 1).also { backend.geofences[it.id] = it }
        prefs.edit().putStringSet("geofence-904", setOf("geofenceId=904", "userId=${user.id}")).commit()
        open()
        until { !prefs.contains("geofence-904") }
    }

    @Test
    fun anExpiredSessionIsRenewedHandedToThePageAndTheCallMadeAgain() {
        val geofence = Backend.Geofence(902, user.accountId, home.id, 45.4, -73.5, 1.0, 14f, 1).also { backend.geofences[it.id] = it }
        val screen = open()
        // The sessions expire after the screen has loaded, so its next call is refused until the
        // session is renewed.
        backend.expireSessions()

        screen.findViewById<Switch>(R.id.activationSwitch).isChecked = false
        until { geofence.enabled == 0 }
        // The renewal leaves exactly one session, different from the one passed in, and the page
        // receives it through setSession.
        val renewed = backend.sessions.keys.single()
        assertNotEquals(session, renewed)
        assertEquals("setSession(\"$renewed\");", AppRun.lastScript(main))
    }

    @Test
    fun privacyLinkOpensAndBackRefreshesThePage() {
        val screen = open()
        screen.findViewById<Button>(R.id.privacyPolicyButton).performClick()
        assertEquals(screen.getString(R.string.privacyPolicyUrl), shadowOf(screen).nextStartedActivity.dataString)

        screen.findViewById<Button>(R.id.mapButton).performClick()
        // The first back press only closes the map and shows the settings again. The second
        // finishes the screen and asks the page to refresh.
        screen.onBackPressed()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.settingsLayout).visibility)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertEquals("refreshPage();", AppRun.lastScript(main))
    }
}
