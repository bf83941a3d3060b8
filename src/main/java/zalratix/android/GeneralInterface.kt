package zalratix.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import org.json.JSONObject

class GeneralInterface(ctx: Context) {
    val context: Context = ctx

    // Return the API Level of the device
    @JavascriptInterface
    fun getAndroidVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    // Device name, model, manufacturer and API level as a JSON string
    @JavascriptInterface
    fun getMobileDeviceInfo(): String {
        // Falls back to the bluetooth name when no device name is set
        val name: String? = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                ?: Settings.Secure.getString(context.contentResolver, "bluetooth_name")
        // quote escapes the name and turns a missing one into an empty string
        return "{\"name\": " + JSONObject.quote(name) + ", " +
                "\"model\":\"" + Build.MODEL + "\", " +
                "\"manufacturer\":\"" + Build.MANUFACTURER + "\", " +
                "\"version\":\""+ getAndroidVersion() +"\"}"

    }

    @JavascriptInterface
    fun getVersion(): String {
        return "2.7.4"
    }
}
