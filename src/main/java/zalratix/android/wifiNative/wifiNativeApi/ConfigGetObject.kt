/*
 * Top-level reply from api/get_config: product details plus Wi-Fi settings and scan results.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

class ConfigGetObject (
        @SerializedName("product") val product: ProductObject,
        @SerializedName("wifi") val wifi : WifiObject
)
