/*
 * Exposes Wi-Fi operations to JavaScript in a WebView. Each @JavascriptInterface method first
 * creates one shared Wifi instance if it does not exist yet, then delegates to it and returns the
 * resulting WifiResponse as a JSON string. An exception from the Wifi call becomes an
 * UnhandledException response instead of reaching the page, and setSuccess then derives Success
 * from ErrorCode. Scan results arrive later through scanCallback, which pushes them into the page
 * by calling wifi.invokeCallback with the response Id.
 */
package zalratix.android.Wifi

import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.sinope.zalratix.android.R
import zalratix.android.MainActivity

class WifiBridge(private val mContext: Context) {

    /**
     * Created on the first bridge call by initiateWifi and shared by every call after that.
     */
    private var Wifi: Wifi? = null
    var gson: Gson = Gson()
    private var started: Boolean = false

    /**
     * Every public method calls this first, so the Wifi object is built from mContext on first
     * use; the started flag stops later calls from replacing it.
     */
    private fun initiateWifi() {
        if (!started) {
            Wifi = Wifi(mContext)
            started = true
        }
    }

    @JavascriptInterface
    fun disableConnectionManager(): String {
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        // If the Wifi call throws, the assignment never completes, so response is still the fresh
        // object and gets code 0x3e7; if the call returns null, response becomes null and Gson
        // writes the string null.
        try {
            response = Wifi?.disableConnectionManager();
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        // Success is recomputed from ErrorCode, which overrides any earlier value: it ends up true
        // only when ErrorCode is 0.
        response?.setSuccess()

        return gson.toJson(response);
    }

    @JavascriptInterface
    fun connect(ssid: String, netId: Int): String {
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        try {
            response = Wifi?.connectBeforeQ(ssid,netId)
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        response?.setSuccess()

        return gson.toJson(response);
    }

    @JavascriptInterface
    fun disconnect(): String {
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        try {
            response = Wifi?.Disconnect();
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        response?.setSuccess()

        return gson.toJson(response);
    }

    @JavascriptInterface
    fun getConnectionInfo(): String {
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        try {
            response = Wifi?.GetConnectionInfo();
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        response?.setSuccess()

        return gson.toJson(response);
    }

    @JavascriptInterface
    fun getDhcpInfo(): String {
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        try {
            response = Wifi?.GetDhcpInfo();
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        response?.setSuccess()

        return gson.toJson(response);
    }

    @JavascriptInterface
    fun removeNetwork(netId: Int): String {
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        try {
            response = Wifi?.RemoveNetwork(netId);
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        response?.setSuccess()

        return gson.toJson(response);
    }

    @JavascriptInterface
    fun scan(): String {
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        try {
            // The lambda reads response when it runs, not when it is built. If the scan broadcast
            // arrives after this assignment, it sees the object Scan returned and passes that
            // object's Id, which is the same Id the page received in this call's JSON.
            response = Wifi?.Scan({ l -> scanCallback(l, response!!) });
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        response?.setSuccess()

        return gson.toJson(response);
    }

    @JavascriptInterface
    fun gpsstatuscheck(): String {        
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        try {
            // The return value is discarded, so the JSON is always the fresh response: it reports
            // success unless GPSStatusCheck throws.
            Wifi?.GPSStatusCheck();
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        response?.setSuccess()

        return gson.toJson(response);
    }

    @JavascriptInterface
    fun generatepermission(): String {        
        initiateWifi()
        var response: WifiResponse? = WifiResponse()
        try {
            response = Wifi?.GeneratePermission();
        } catch (e: Exception) {
            response?.ErrorCode = WifiErrorCode.UnhandledException.code
            response?.errorMessage = e.message.toString()
            response?.Success = false
        }

        response?.setSuccess()

        return gson.toJson(response);
    }

    public fun scanCallback(list: List<WifiNetwork>, response: WifiResponse) {
        // mContext must be a MainActivity whose layout holds a WebView with id webView; any other
        // context throws ClassCastException here.
        val webView = (mContext as MainActivity).findViewById<WebView>(R.id.webView)

        // The JSON is passed as a JavaScript literal so that scanned SSIDs cannot break the script
        val js = "wifi.invokeCallback('${response.Id}', ${Gson().toJson(list)})";

        // evaluateJavascript exists from API 19 (KITKAT); older versions run the script by loading
        // a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null)
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }
}
