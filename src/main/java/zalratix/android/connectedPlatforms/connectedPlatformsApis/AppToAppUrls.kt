/*
 * Gson model for the getAppToAppUrls response, carrying an app link, a fallback link and an error
 * object.
 */
package zalratix.android.connectedPlatforms.connectedPlatformsApis

import com.google.gson.annotations.SerializedName

import zalratix.android.geofence.Objects.ErrorObject

class AppToAppUrls(
    @SerializedName("app")
    var app: String,
    @SerializedName("fallback")
    var fallback: String,
    @SerializedName("error")
    var error: ErrorObject
)
