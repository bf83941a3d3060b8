package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

/* Data Class for mobile device creation */

class MobileDeviceCreateObject(
    @SerializedName("user\$id") val userId: Int,
    @SerializedName("uniqueID") val uniqueId: String,
    @SerializedName("name") val name: String,
    @SerializedName("model") val model: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("version") val version: String
)
