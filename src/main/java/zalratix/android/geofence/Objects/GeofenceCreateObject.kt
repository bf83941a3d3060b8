/*
 * Request body for a new geofence: location id, centre coordinates, radius, map zoom level and an
 * enabled flag.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class GeofenceCreateObject(
    @SerializedName("location\$id") val locationId: Int,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("radius") val radius: Double,
    @SerializedName("zoomLevel") val zoomLevel: Float,
    @SerializedName("enabled") val enabled: Boolean
)
