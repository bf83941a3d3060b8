/*
 * A property delegate that, after each assignment, writes the new longitude as text into both
 * longitude fields on the settings screen.
 */
package zalratix.android.geofence

import android.widget.TextView
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import zalratix.android.R

class LongitudeObservable(
    initialValue: Double?,
    private val settings: GeofenceSettings
) : ObservableProperty<Double?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Double?, newValue: Double?) {
        // A null value leaves both fields unchanged.
        if (newValue != null) {
            settings.findViewById<TextView>(R.id.longitudeVal).text = newValue.toString()
            settings.findViewById<TextView>(R.id.longitudeVal2).text = newValue.toString()
        }
    }
}
