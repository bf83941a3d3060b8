/*
 * Software details from get_config: version and build as strings, config as an integer.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class SoftwareObject (
        @SerializedName("version") val version: String,
        @SerializedName("config") val config: Int,
        @SerializedName("build") val build: String
)
