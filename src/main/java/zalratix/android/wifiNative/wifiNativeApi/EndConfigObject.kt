/*
 * Gson model holding the single EndApMode flag for ending configuration.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class EndConfigObject (
    @SerializedName("EndApMode") val EndApMode: Boolean
)
