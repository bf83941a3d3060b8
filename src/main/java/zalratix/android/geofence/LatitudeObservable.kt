/*
 * A property delegate that, after each assignment, writes the new latitude as text into both
 * latitude fields on the settings screen.
 */
package zalratix.android.geofence

import android.widget.TextView
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import zalratix.android.R

class LatitudeObservable(
    initialValue: Double?,
    private val settings: GeofenceSettings
) : ObservableProperty<Double?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Double?, newValue: Double?) {
        // A null value leaves both fields showing their earlier text.
        if (newValue != null) {
            settings.findViewById<TextView>(R.id.latitudeVal).text = newValue.toString()
            settings.findViewById<TextView>(R.id.latitudeVal2).text = newValue.toString()
        }
    }
}
