/*
 * Reply to api/set_config, carrying only whether the device accepted the request.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class ConfigSetResponseObject (
        @SerializedName("success") val success: Boolean,
)
