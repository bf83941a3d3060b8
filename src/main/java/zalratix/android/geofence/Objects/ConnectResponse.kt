/*
 * Gson fills sessionId from the JSON "session" key, alongside an error object.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class ConnectResponse(
    @SerializedName("session") val sessionId: String,
    @SerializedName("error") val error: ErrorObject
)
