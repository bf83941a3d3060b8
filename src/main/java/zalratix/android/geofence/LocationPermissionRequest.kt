/*
 * An activity that asks for location access before opening GeofenceSettings. It copies the six
 * extras from its launching intent in onStart. When the accept button is pressed, it requests any
 * permissions not yet granted and, once they are granted, passes the same extras on to
 * GeofenceSettings. A denial shows a dialog that offers the app's system settings page or closes
 * the screen, and the decline button closes it at once.
 */
package zalratix.android.geofence

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import zalratix.android.R

class LocationPermissionRequest() : AppCompatActivity()
{
    /**
     * On Q and later, background location is requested and checked together with fine location.
     */
    private val runningQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    /**
     * These launch values are filled from the intent in onStart. A missing int becomes -1 and a
     * missing string becomes null.
     */
    var locationId = -1
    var locationName: String? = ""
    var sessionId: String? = ""
    var refreshToken: String? = ""
    var locale: String? = ""
    var userId: Int? = -1

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_permission_request)
    }

    override fun onStart()
    {
        super.onStart()
        // These are read in onStart, so the fields are filled again each time the activity becomes
        // visible.
        locationId = intent.getIntExtra("locationId", -1)
        userId = intent.getIntExtra("userId", -1)
        locationName = intent.getStringExtra("locationName")
        sessionId = intent.getStringExtra("sessionId")
        refreshToken = intent.getStringExtra("refreshToken")
        locale = intent.getStringExtra("locale")


        findViewById<Button>(R.id.locationPermissionDeclineButton).setOnClickListener { this.finish() }
        findViewById<Button>(R.id.locationPermissionAcceptButton).setOnClickListener { askPositionPermissions() }
    }

    /**
     * Forwards the copied values under the same keys that GeofencingInterface uses, so
     * GeofenceSettings gets the same intent shape from either path.
     */
    fun navigateToGeofencePage()
    {
        val geofenceIntent = Intent(this, GeofenceSettings::class.java)
        geofenceIntent.putExtra("locationId", locationId)
        geofenceIntent.putExtra("locationName", locationName)
        geofenceIntent.putExtra("sessionId", sessionId)
        geofenceIntent.putExtra("refreshToken", refreshToken)
        geofenceIntent.putExtra("locale", locale)
        geofenceIntent.putExtra("userId", userId)
        try { startActivity(geofenceIntent) }
        catch (ex:java.lang.Exception){ ex.printStackTrace() }
    }

    /**
     * Skips the system prompt when every needed permission is already held. Request code 678 must
     * match the check in onRequestPermissionsResult.
     */
    private fun askPositionPermissions()
    {
        if(runningQOrLater)
        {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                navigateToGeofencePage()
            else
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), 678)
        }
        else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            navigateToGeofencePage()
        else
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 678)
    }

    /**
     * Results follow the order of the requested array: index 0 is fine location and, on Q and
     * later, index 1 is background location. An empty result array, as when the request is
     * interrupted, leaves the screen open and does nothing.
     */
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<out String>, grantResults:IntArray)
    {
        if(requestCode == 678 && grantResults.isNotEmpty())
        {
            if(runningQOrLater)
            {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    navigateToGeofencePage()
                else
                    displayPermissionNotification()
            }
            else if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                navigateToGeofencePage()
            else
                displayPermissionNotification()
        }
    }
    /**
     * The message text differs on Q and later, where background access is also needed. The
     * positive button opens this app's details page in system settings, and Cancel finishes the
     * activity.
     */
    fun displayPermissionNotification()
    {
        val message = getString(if(runningQOrLater) R.string.geofence_permission_required_text_Q else R.string.geofence_permission_required_text)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.geofence_permission_required_title))
        builder.setMessage(message)
        builder.setPositiveButton(R.string.settings){ _,_ -> startActivity(Intent().apply { action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS; data = Uri.fromParts("package", packageName, null) }) }
        builder.setNegativeButton(R.string.buttonCancel){_,_ -> finish() }
        builder.setIcon(android.R.drawable.ic_dialog_info)
        builder.show()
    }
}
