package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class TokenGetResponseObject (
        @SerializedName("id") val id: Int,
        @SerializedName("token") val token: String,
        @SerializedName("error") val error: Error
)
