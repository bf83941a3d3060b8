/*
 * Wi-Fi config that pairs the station settings with the access-point settings.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class WifiConfigModel (
        @SerializedName("station") val station: WifiStationModel,
        @SerializedName("ap") val ap: WifiApModel
)
