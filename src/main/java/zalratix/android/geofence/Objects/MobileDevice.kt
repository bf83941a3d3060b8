package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

/* Data Class of mobile devices from server */

data class MobileDevice(
    @SerializedName("id") val id: Int,
    @SerializedName("account\$id") val accountId: Int,
    @SerializedName("user\$id") val userId: Int,
    @SerializedName("uniqueID") val uniqueId: String,
    @SerializedName("name") val name: String,
    @SerializedName("model") val model: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("version") val version: String,
    @SerializedName("token") val token: String,
    @SerializedName("created") val created: String,
    @SerializedName("error") var error: ErrorObject,
    var checked: Boolean,
    var isCurrentDevice: Boolean
)
