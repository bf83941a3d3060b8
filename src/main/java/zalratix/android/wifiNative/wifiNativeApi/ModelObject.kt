/*
 * Product model details from get_config: a number, a config integer and a name.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class ModelObject (
        @SerializedName("number") val number: Int,
        @SerializedName("config") val config: Int,
        @SerializedName("name") val name: String
)
