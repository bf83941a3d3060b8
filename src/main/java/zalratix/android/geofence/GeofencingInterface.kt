/*
 * Gives a WebView page one script-callable method that opens geofence settings for a location.
 * Each call reads the GPS provider state and the system location mode, then picks the first
 * matching outcome: a GPS-off dialog, a high-accuracy dialog, the GeofenceSettings screen when
 * location permissions are already held, or the LocationPermissionRequest screen otherwise. Both
 * screens receive the same six extras built from the call's arguments.
 */
package zalratix.android.geofence

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import java.io.Serializable

import zalratix.android.R

class GeofencingInterface(val context: Context, val webView: WebView) : Serializable
{
    // Holds the last GPS provider state read by triggerActivity. It starts true and keeps its
    // previous value when the provider query throws.
    var gpsEnabled = true
    // On Android 10 (Q) and later, background location permission is also needed for the geofence
    // screen to open directly.
    private val runningQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    // The annotation lets page script call this method once the object is added to the WebView as
    // a JavaScript interface. SettingNotFoundException from reading the location mode is not
    // caught here and reaches the caller.
    @JavascriptInterface
    @Throws(Settings.SettingNotFoundException::class)
    fun triggerActivity(locationId: Int, locationName: String, sessionId: String, refreshToken: String, locale: String, userId: Int)
    {
        val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try { gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }
        catch (ex:Exception) { }
        // Bridge calls come on the WebView's own thread; the dialogs are built and shown on the main one.
        if(!gpsEnabled) Handler(Looper.getMainLooper()).post {
            val dialog = AlertDialog.Builder(context, R.style.dialogTheme)
            dialog.setTitle(context.getString(R.string.gps_requirement_title))
            dialog.setMessage(context.getString(R.string.gps_requirement_text))
            dialog.setNeutralButton("OK", GpsRequirementDialogListener)
            dialog.setIcon(android.R.drawable.ic_dialog_alert)
            dialog.show()
        }
        else if(getLocationMode() != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) Handler(Looper.getMainLooper()).post {
            val dialog = AlertDialog.Builder(context, R.style.dialogTheme)
            dialog.setTitle(context.getString(R.string.high_accuracy_title))
            dialog.setMessage(context.getString(R.string.high_accuracy_text))
            dialog.setNeutralButton("OK", HighAccuracyDialogListener)
            dialog.setIcon(android.R.drawable.ic_dialog_info)
            dialog.show()
        }
        else if(runningQOrLater &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            !runningQOrLater && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Because && binds tighter than ||, this branch runs when the device is on Q or later
            // with fine and background location granted, or is below Q with fine location granted.
            // A Q device with only fine location granted fails both halves and goes to the
            // permission screen.
            val geofenceIntent = Intent(context, GeofenceSettings::class.java)
            geofenceIntent.putExtra("locationId", locationId)
            geofenceIntent.putExtra("locationName", locationName)
            geofenceIntent.putExtra("sessionId", sessionId)
            geofenceIntent.putExtra("refreshToken", refreshToken)
            geofenceIntent.putExtra("locale", locale)
            geofenceIntent.putExtra("userId", userId)
            try{ ContextCompat.startActivity(context, geofenceIntent, null) }
            catch (ex:Exception) { ex.printStackTrace() }
        }
        else
        {
            // The permission screen receives the same extras so it can open GeofenceSettings
            // itself after access is granted. FLAG_ACTIVITY_NO_HISTORY drops it from the back
            // stack once the user leaves it.
            val geofenceIntent = Intent(context, LocationPermissionRequest::class.java)
            geofenceIntent.putExtra("locationId", locationId)
            geofenceIntent.putExtra("locationName", locationName)
            geofenceIntent.putExtra("sessionId", sessionId)
            geofenceIntent.putExtra("refreshToken", refreshToken)
            geofenceIntent.putExtra("locale", locale)
            geofenceIntent.putExtra("userId", userId)
            geofenceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            ContextCompat.startActivity(context, geofenceIntent, null)
        }
    }

    // Returns the system location mode, which the caller compares against
    // LOCATION_MODE_HIGH_ACCURACY. It throws if the setting is absent.
    @Throws(Settings.SettingNotFoundException::class)
    private fun getLocationMode() : Int{ return Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)}
}
