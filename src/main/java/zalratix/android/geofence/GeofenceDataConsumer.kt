/*
 * Puts the fetched geofence list on the settings screen, then starts the device load. The list
 * replaces geofenceList, and its first entry becomes geofenceObject. If a geofence is present, its
 * position, radius and enabled flag are copied into settings fields and widgets, and the map is
 * moved to it when a map exists. getMobileDeviceData is called last in every case, so devices load
 * only after this step.
 */
package zalratix.android.geofence

import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import com.google.android.gms.maps.model.LatLng
import io.reactivex.functions.Consumer
import kotlin.math.log
import zalratix.android.R
import zalratix.android.geofence.Objects.GeofenceObject

class GeofenceDataConsumer(
    private val settings: GeofenceSettings
) : Consumer<List<GeofenceObject>> {
    override fun accept(response: List<GeofenceObject>) {
        settings.geofenceList = response.toMutableList()

        // An empty list leaves any earlier geofenceObject in place, so the block below can still
        // run for it.
        if (response.isNotEmpty()) {
            settings.geofenceObject = response.first()
        }
        if (settings.hasGeofenceObject()) {
            settings.findViewById<Button>(R.id.mapButton).text = settings.getString(R.string.mapButtonEdit)
            settings.hideUnsetFields(false)
            settings.initializeMapWithData = true
            settings.lat = settings.geofenceObject!!.latitude
            settings.long = settings.geofenceObject!!.longitude
            settings.radius = settings.geofenceObject!!.radius
            // The slider holds an exponent: progress is the log of the radius to base CONST_R,
            // truncated. For example, radius 5 with base 2 gives about 2.32, so progress is 2.
            settings.findViewById<SeekBar>(R.id.radiusSlideValue).progress = log(settings.radius!!, settings.CONST_R).toInt()
            // The listener is detached while isChecked is set, so loading data does not fire
            // onActivationSwitchChange; it is attached again below.
            settings.findViewById<Switch>(R.id.activationSwitch).setOnCheckedChangeListener(null)
            settings.findViewById<Switch>(R.id.activationSwitch).isChecked = settings.geofenceObject!!.enabled == 1
            settings.findViewById<Switch>(R.id.activationSwitch).setOnCheckedChangeListener { _, _ ->
                settings.onActivationSwitchChange()
            }

            if (settings.hasMap()) {
                settings.setGeofenceToClickedPosition(LatLng(settings.geofenceObject!!.latitude, settings.geofenceObject!!.longitude),
                    settings.geofenceObject!!.zoomLevel)
            }
        }

        settings.getMobileDeviceData()
    }
}
