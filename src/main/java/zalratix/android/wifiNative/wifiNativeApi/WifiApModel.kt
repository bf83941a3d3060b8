/*
 * Access-point settings inside the Wi-Fi config: MAC address, SSID and an integer channel.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class WifiApModel(
        @SerializedName("mac") val mac: String,
        @SerializedName("ssid") val ssid: String,
        @SerializedName("channel") val channel: Int
)
