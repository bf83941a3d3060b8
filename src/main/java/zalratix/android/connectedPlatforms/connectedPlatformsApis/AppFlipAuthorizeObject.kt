/*
 * Gson model for the AppFlip authorize response, holding the returned auth code and an error
 * object.
 */
package zalratix.android.connectedPlatforms.connectedPlatformsApis

import com.google.gson.annotations.SerializedName

import zalratix.android.geofence.Objects.ErrorObject

class AppFlipAuthorizeObject(
    @SerializedName("authCode")
    var authCode: String,
    @SerializedName("error")
    var error: ErrorObject
)
