/*
 * Gson model holding the product's integer hardware revision number.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class HardwareObject (
        @SerializedName("revision") val revision: Int
)
