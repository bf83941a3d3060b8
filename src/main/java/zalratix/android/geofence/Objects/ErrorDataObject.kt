package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

/**
 * The "data" object of a server error; name says what the error is about.
 */
class ErrorDataObject(
    @SerializedName("name") val name: String
)
