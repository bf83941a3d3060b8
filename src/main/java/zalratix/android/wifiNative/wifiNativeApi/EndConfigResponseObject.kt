/*
 * Reply to api/end_config: a success flag plus an integer code.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class EndConfigResponseObject (
    @SerializedName("success") val success: Boolean,
    @SerializedName("code") val code: Int
)
