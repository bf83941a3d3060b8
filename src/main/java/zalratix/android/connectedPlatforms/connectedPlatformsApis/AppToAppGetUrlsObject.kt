/*
 * Gson model that keeps separate app-to-app URL sets under the JSON keys ios and android, next to
 * an error object.
 */
package zalratix.android.connectedPlatforms.connectedPlatformsApis

import com.google.gson.annotations.SerializedName

import zalratix.android.geofence.Objects.ErrorObject

class AppToAppGetUrlsObject(
    @SerializedName("ios")
    val ios: AppToAppUrls,
    @SerializedName("android")
    val android: AppToAppUrls,
    @SerializedName("error")
    var error: ErrorObject
)
