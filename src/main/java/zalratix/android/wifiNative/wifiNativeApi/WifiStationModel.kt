/*
 * Station settings inside the Wi-Fi config: a MAC address and an SSID.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class WifiStationModel (
        @SerializedName("mac") val mac: String,
        @SerializedName("ssid") val ssid: String
)
