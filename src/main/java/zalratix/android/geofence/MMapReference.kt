/*
 * Exposes settings.mMap as a bound mutable property reference. get returns the receiver's map, and
 * set accepts only a non-null GoogleMap, since anything else fails the cast.
 */
package zalratix.android.geofence

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0Impl

class MMapReference(
    settings: GeofenceSettings
) : MutablePropertyReference0Impl(
    settings,
    GeofenceSettings::class.java,
    "mMap",
    "getMMap()Lcom/google/android/gms/maps/GoogleMap;",
    0
) {
    override fun get(): Any? {
        return (this.receiver as GeofenceSettings).mMap
    }

    override fun set(value: Any?) {
        (this.receiver as GeofenceSettings).mMap = value as GoogleMap
    }
}
