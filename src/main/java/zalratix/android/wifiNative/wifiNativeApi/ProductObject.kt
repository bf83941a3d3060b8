/*
 * Product section of the get_config reply, which nests the model, software and hardware objects
 * beside an identifier string.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class ProductObject (
        @SerializedName("model") val model: ModelObject,
        @SerializedName("software") val software: SoftwareObject,
        @SerializedName("hardware") val hardware: HardwareObject,
        @SerializedName("identifier") val identifier: String
)
