/*
 * A radius delegate that, after each assignment, shows the value to one decimal in two fields,
 * adding " km" only in the first.
 */
package zalratix.android.geofence

import android.widget.TextView
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import zalratix.android.R

class RadiusObservable(
    initialValue: Double?,
    private val settings: GeofenceSettings
) : ObservableProperty<Double?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Double?, newValue: Double?) {
        // Formatting uses the default locale, so the separator may be a comma. For example, 2.36
        // becomes "2.4", and null becomes "null".
        val convertedRadius = "%.1f".format((newValue))
        settings.findViewById<TextView>(R.id.radiusVal).text = "$convertedRadius km"
        settings.findViewById<TextView>(R.id.radiusVal2).text = convertedRadius
    }
}
