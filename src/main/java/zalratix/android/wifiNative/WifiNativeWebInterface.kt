/*
 * Lets page JavaScript inside a WebView start the native WifiNative screen. The page passes
 * session, location and device details, which travel to the activity as intent extras. The
 * activity only launches when the GPS provider is enabled. Otherwise a dialog explains that
 * location is required and can open the system location settings.
 */
package zalratix.android.wifiNative

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat.startActivity
import zalratix.android.R

class WifiNativeWebInterface(val context: Context) {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var gpsEnabled : Boolean = true

    /**
     * Exposed to page script through the WebView bridge. Apart from the location check, the only
     * work it does is either the dialog or the startActivity call.
     */
    @JavascriptInterface
    fun triggerActivity(sessionId: String, locationId: Int, deviceType: String) {
        val intent = Intent(context, WifiNative::class.java).putExtra("sessionId", sessionId).putExtra("locationId", locationId).putExtra("deviceType", deviceType)

        // If the provider query throws, gpsEnabled keeps its previous value, which starts as true,
        // so the activity still launches.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {}
        // Bridge calls come on the WebView's own thread; the dialog is built and shown on the main one.
        if (!gpsEnabled) Handler(Looper.getMainLooper()).post {
            val dialogBuilder = AlertDialog.Builder(context, R.style.dialogTheme)
            dialogBuilder.setTitle(context.getString(R.string.wifi_localisation_required_title))
            dialogBuilder.setMessage(context.getString(R.string.wifi_localisation_required_text))
            dialogBuilder.setNegativeButton(context.getString(R.string.buttonCancel)) { _, _ -> }
            dialogBuilder.setPositiveButton(context.getString(R.string.settings)) { _, _ ->
                openLocationSettings()
            }
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
            dialogBuilder.show()
        } else startActivity(context, intent, null)
    }
    /**
     * Reached from the dialog's positive button and opens the system screen for turning location
     * on.
     */
    fun openLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivity(context, intent, null)
    }
}
