package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

/**
 * Request body for login, sent under the refreshToken key.
 */
class SerializedRefreshToken(
    @SerializedName("refreshToken") val refreshToken: String
)
