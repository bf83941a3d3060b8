/*
 * Wi-Fi section of get_config: the current config plus a reassignable list of scanned networks.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class WifiObject (
        @SerializedName("config") val config: WifiConfigModel,
        @SerializedName("scanned") var scanned: List<WifiScannedModel>
)
