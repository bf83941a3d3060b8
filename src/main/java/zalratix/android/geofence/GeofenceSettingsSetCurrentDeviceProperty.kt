/*
 * A mutable property reference tied to the GeofenceSettings passed in. get returns that object's
 * geofenceObject, and set assigns it after casting the value to GeofenceObject, which throws for
 * other types.
 */
package zalratix.android.geofence

import kotlin.jvm.internal.MutablePropertyReference0Impl

import zalratix.android.geofence.Objects.GeofenceObject

class GeofenceSettingsSetCurrentDeviceProperty(settings:GeofenceSettings) :
    MutablePropertyReference0Impl(settings, GeofenceSettings::class.java, "geofenceObject", "getGeofenceObject()Lneviweb/android/geofence/Objects/GeofenceObject;", 0){
    public override fun get(): Any? {
        return (receiver as GeofenceSettings).geofenceObject }

    public override fun set(value: Any?) {
        (receiver as GeofenceSettings).geofenceObject = value as GeofenceObject } }
