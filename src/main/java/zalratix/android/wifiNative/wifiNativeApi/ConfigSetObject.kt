package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

/**
 * ssid: Wifi SSID
 * password: Wifi password
 * token: Device token
 * */
class ConfigSetObject (
        @SerializedName("ssid") val ssid: String,
        @SerializedName("password") val password: String,
        @SerializedName("token") val token: String
)
