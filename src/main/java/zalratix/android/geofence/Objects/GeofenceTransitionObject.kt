/*
 * Transition reply holding the affected location, with its name and mode, plus an error.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class GeofenceTransitionObject(
    @SerializedName("location") val location: LocationObject,
    @SerializedName("error") val error: ErrorObject
)
