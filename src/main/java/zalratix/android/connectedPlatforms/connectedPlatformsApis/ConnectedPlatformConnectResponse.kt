/*
 * Gson model for the connect response, where the JSON key session maps to the sessionId property,
 * next to an error object.
 */
package zalratix.android.connectedPlatforms.connectedPlatformsApis

import com.google.gson.annotations.SerializedName

import zalratix.android.geofence.Objects.ErrorObject

class ConnectedPlatformConnectResponse(
    @SerializedName("error")
    var error: ErrorObject,
    @SerializedName("session")
    var sessionId: String
)
