/*
 * Reply to the token request: an id and a token, plus an error object that Gson leaves null when
 * the key is absent.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName
import zalratix.android.geofence.Objects.ErrorObject

class TokenGetResponseObject (
        @SerializedName("id") val id: Int,
        @SerializedName("token") val token: String,
        @SerializedName("error") val error: ErrorObject?
)
