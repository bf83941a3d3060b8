/*
 * Tests the JavaScript bridge that the main page reaches as geofenceAndroid, and the permission
 * screen it can lead to. With GPS off, or with location not fully enabled, triggerActivity shows a
 * dialog. Otherwise it starts LocationPermissionRequest. Once fine and background location are
 * both granted, it starts GeofenceSettings instead and passes on the page's location, session,
 * refresh token, locale and user id. The permission screen is driven directly through its buttons
 * and onRequestPermissionsResult.
 */
package zalratix.android.geofence

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zalratix.android.AppRun
import zalratix.android.R

@RunWith(RobolectricTestRunner::class)
class GeofencingInterfaceTest {
    private val main = AppRun.launchMain().get()
    /**
     * The bridge is fetched from the main activity under the name the page calls it by.
     */
    private val bridge = AppRun.bridge<GeofencingInterface>(main, "geofenceAndroid")
    private val locationManager = shadowOf(AppRun.context.getSystemService(LocationManager::class.java))

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    /**
     * The arguments are, in order, location id, location name, session id, refresh token, locale
     * and user id, as the settings intent later reads them back.
     */
    private fun trigger() = bridge.triggerActivity(7, "Home", "s-1", "r-1", "en", 42)

    /** The page's call, made on the WebView's own thread as the page makes it. */
    private fun triggerFromThePage() {
        // join waits for the bridge call to return, and idling the main looper then runs whatever
        // it posted, such as a dialog.
        Thread { trigger() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun gpsOffOrLowAccuracyShowTheirDialogs() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        triggerFromThePage()
        assertEquals(main.getString(R.string.gps_requirement_text), dialogText(android.R.id.message))

        // GPS on is not enough by itself: without setLocationEnabled(true), the high-accuracy
        // dialog shows and nothing is started.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        triggerFromThePage()
        assertEquals(main.getString(R.string.high_accuracy_text), dialogText(android.R.id.message))
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun withThePermissionTheSettingsOpenElseThePermissionRequest() {
        // Here the call is made on the test thread, so the started activity can be read at once
        // without idling.
        locationManager.setLocationEnabled(true)
        trigger()
        val request = shadowOf(main).nextStartedActivity
        assertEquals(LocationPermissionRequest::class.java.name, request.component!!.className)
        // The permission screen is started with no history, so it does not stay in the back stack
        // once left.
        assertTrue(request.flags and Intent.FLAG_ACTIVITY_NO_HISTORY != 0)

        shadowOf(AppRun.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        trigger()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(GeofenceSettings::class.java.name, settings.component!!.className)
        assertEquals(7, settings.getIntExtra("locationId", -1))
        assertEquals("Home", settings.getStringExtra("locationName"))
        assertEquals("s-1", settings.getStringExtra("sessionId"))
        assertEquals("r-1", settings.getStringExtra("refreshToken"))
        assertEquals("en", settings.getStringExtra("locale"))
        assertEquals(42, settings.getIntExtra("userId", -1))
    }

    @Test
    fun thePermissionRequestGoesOnWhenGrantedAndPointsToTheSettingsWhenRefused() {
        val extras = Intent().putExtra("locationId", 7).putExtra("sessionId", "s-1").putExtra("refreshToken", "r-1").putExtra("userId", 42)
        val screen = Robolectric.buildActivity(LocationPermissionRequest::class.java, extras).setup().get()
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        screen.findViewById<Button>(R.id.locationPermissionAcceptButton).performClick()
        // Accept asks for fine and background location together.
        assertEquals(permissions.toList(), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        // Drains anything the click started, so the next read sees only what the result handler
        // starts.
        shadowOf(screen).nextStartedActivity

        // Fine is granted but background is denied. The dialog explains the requirement, and its
        // positive button opens this app's details page in the system settings.
        screen.onRequestPermissionsResult(678, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(screen.getString(R.string.geofence_permission_required_text_Q), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val appSettings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.action)
        assertEquals("package:" + screen.packageName, appSettings.dataString)

        // With both permissions granted, the screen goes on to GeofenceSettings and carries the
        // user id it was given.
        screen.onRequestPermissionsResult(678, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(GeofenceSettings::class.java.name, settings.component!!.className)
        assertEquals(42, settings.getIntExtra("userId", -1))

        // An empty result, which Android sends when the request is interrupted, must not throw.
        // Decline then simply finishes the screen.
        screen.onRequestPermissionsResult(678, emptyArray(), IntArray(0))
        screen.findViewById<Button>(R.id.locationPermissionDeclineButton).performClick()
        assertTrue(screen.isFinishing)
    }
}
