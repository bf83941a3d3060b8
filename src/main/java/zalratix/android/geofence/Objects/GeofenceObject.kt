/*
 * Geofence as read from JSON with its own, account and location ids; as a data class it gets value
 * equality and copy(), and the position, radius, zoom, enabled and error fields can be reassigned.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

/**
 * Here enabled is an Int, while GeofenceCreateObject sends a Boolean.
 */
data class GeofenceObject(
    @SerializedName("id") val id: Int,
    @SerializedName("account\$id") val accountId: Int,
    @SerializedName("location\$id") val locationId: Int,
    @SerializedName("latitude") var latitude: Double,
    @SerializedName("longitude") var longitude: Double,
    @SerializedName("radius") var radius: Double,
    @SerializedName("zoomLevel") var zoomLevel: Float,
    @SerializedName("enabled") var enabled: Int,
    @SerializedName("error") var error: ErrorObject
)
