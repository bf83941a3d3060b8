/*
 * Holds one scanned network's SSID plus a selected flag that defaults to false.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class WifiScannedModel (
        @SerializedName("ssid") val ssid: String,
        var selected: Boolean = false
)
