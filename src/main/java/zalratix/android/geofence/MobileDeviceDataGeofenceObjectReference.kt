/*
 * Presents settings.geofenceObject as a bound mutable property reference. get reads the receiver's
 * field, and set casts to a non-null GeofenceObject, so passing null or another type fails.
 */
package zalratix.android.geofence

import kotlin.jvm.internal.MutablePropertyReference0Impl
import zalratix.android.geofence.Objects.GeofenceObject

class MobileDeviceDataGeofenceObjectReference(
    settings: GeofenceSettings
) : MutablePropertyReference0Impl(
    settings,
    GeofenceSettings::class.java,
    "geofenceObject",
    "getGeofenceObject()Lneviweb/android/geofence/Objects/GeofenceObject;",
    0
) {
    override fun get(): Any? {
        return (this.receiver as GeofenceSettings).geofenceObject
    }

    override fun set(value: Any?) {
        (this.receiver as GeofenceSettings).geofenceObject = value as GeofenceObject
    }
}
