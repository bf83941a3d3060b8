/*
 * Server reply parsed by Gson, with a success flag and an error object.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class SimpleResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: ErrorObject
)
