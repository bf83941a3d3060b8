/*
 * Gson request body for the AppFlip authorize call, sent as the JSON keys client_id and scope.
 */
package zalratix.android.connectedPlatforms.connectedPlatformsApis

import com.google.gson.annotations.SerializedName

class AppFlipPostBody(
    @SerializedName("client_id")
    var client_id: String,
    @SerializedName("scope")
    var scope: String
)
