/*
 * JSON body for the token request, written by Gson under the key location$id.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class TokenBody (
    @SerializedName("location${'$'}id") val locationId: Int
)
