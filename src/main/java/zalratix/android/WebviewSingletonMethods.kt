package zalratix.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.webkit.WebView
import androidx.preference.PreferenceManager

/**
 * Process-wide state shared by the activity and native callbacks. init must run before session or
 * token values are persisted, and setWebview must run before any JS call; until then those calls
 * only update memory or do nothing.
 */
object WebviewSingletonMethods {

    /**
     * Persistent Key-Value pair
     */
    lateinit var sharedPreferences : SharedPreferences

    /**
     * Editor holding the Key-Value pairs to set
     */
    lateinit var sharedPreferencesEditor : SharedPreferences.Editor

    /**
     * Webview containing the renderer of the js ui content
     */
    lateinit var webView : WebView

    /**
     * Activity container of the webview
     */
    lateinit var webViewController : MainActivity

    /**
     * Zalratix session id
     */
    var sessionId : String = ""

    /**
     * Refresh token of the session
     */
    var refreshToken : String = ""

    /**
     * Loads the default SharedPreferences and restores the stored session id
     * and refresh token from them.
     */
    fun init(context: Context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The default applies when the key is absent, so these are "" on first launch and after a
        // null was stored.
        sessionId = sharedPreferences.getString("zalratixSessionId","")!!
        refreshToken = sharedPreferences.getString("zalratixRefreshToken","")!!
    }

    /**
     * Allow to update the value of the webview on orientation or activity
     * destruction/restart/creation.
     */
    fun setWebview(wv: WebView, wvc: MainActivity) {
        // Called again when the activity is recreated, so later JS calls reach the current webview
        // and activity.
        webView = wv
        webViewController = wvc
    }

    /**
     * Allow to set the local value of the session in SharedPreferences
     */
    fun setSession(si: String?) {
        // A null keeps the in-memory value, but putString with null removes the stored key. After
        // the next init the value reads as "".
        if (si != null) {
            sessionId = si
        }
        if(WebviewSingletonMethods::sharedPreferences.isInitialized) {
            sharedPreferencesEditor = sharedPreferences.edit().putString("zalratixSessionId", si)
            // apply returns before the write reaches disk.
            sharedPreferencesEditor.apply()
        }
    }

    /**
     * Allow to get the local session value
     */
    fun getSession() : String {
        return sessionId
    }

    /**
     * Allow to set the refresh token as string value in the SharedPreferences
     */
    fun setToken(rt: String?) {
        if (rt != null) {
            refreshToken = rt
        }
        // Before init only the in-memory token changes; nothing is persisted.
        if(WebviewSingletonMethods::sharedPreferences.isInitialized) {
            sharedPreferencesEditor = sharedPreferences.edit().putString("zalratixRefreshToken", rt)
            sharedPreferencesEditor.apply()
        }
    }

    /**
     * Allow to get the local refresh token value
     */
    fun getToken() : String {
        return refreshToken
    }

    /**
     * Allow to set the session id value inside the javascript datacontainer.
     * This uses Webview.evaluateJavascript on API 19+ and falls back to
     * loading a javascript: url on older versions.
     */
    fun sendSessionIdToWebview(sessionId: String) {
        if(WebviewSingletonMethods::webView.isInitialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(
                    "setSession(\"$sessionId\");", null
                )
            } else {
                webView.loadUrl("javascript:setSession(\"$sessionId\");")
            }
        }
    }

    /**
     * Allow to call a JS function to refresh the data of the site from internal
     * native code called from Kotlin.
     */
    fun sendRefreshRequest() {
        callJsFunction("refreshPage")
    }

    /**
     * Allow to call a JS function to display a popup if the device successfully
     * receive a WIFI configuration.
     */
    fun onWifiInstallationDone() {
        callJsFunction("onWifiInstallationDone")
    }

    /**
     * Sends the notification permission state to the javascript window
     * on the UI thread of the webview
     */
    fun sendNotificationPermissionOn(notificationOn: Boolean) {
        if(WebviewSingletonMethods::webView.isInitialized) {
            // post queues the script on the webview's UI thread, so this can be called from any
            // thread. The Boolean arrives in JS as the string "true" or "false".
            webView.post {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(
                        "onReceiveMobilePermission(\"$notificationOn\");", null
                    )
                } else {
                    webView.loadUrl("javascript:onReceiveMobilePermission(\"$notificationOn\");")
                }
            }
        }
    }

    /**
     * Allow to close the configuration popup on javascript window if receive a
     * negative answer from android system
     */
    fun onMobilePermissionDenied() {
        callJsUIFunction("onMobilePermissionDenied")
    }

    /**
     * Notifies the javascript window that the notification subscription succeeded
     */
    fun onMobileNotificationSubSuccess() {
        callJsUIFunction("onMobileNotificationSubSuccess")
    }

    /**
     * Notifies the javascript window that the notification subscription failed
     */
    fun onMobileNotificationSubFailed() {
        callJsUIFunction("onMobileNotificationSubFailed")
    }

    /**
     * Notifies the javascript window that the notification unsubscription succeeded
     */
    fun onMobileNotificationUnsubSuccess() {
        callJsUIFunction("onMobileNotificationUnsubSuccess")
    }

    /**
     * Notifies the javascript window that the notification unsubscription failed
     */
    fun onMobileNotificationUnsubFailed() {
        callJsUIFunction("onMobileNotificationUnsubFailed")
    }

    /**
     * Used to callback to UI when an attempt to register another device
     * reached the account device limit
     */
    fun onAccountLimitReach() {
        callJsUIFunction("onAccountLimitReach")
    }

    /**
     * Runs on the calling thread, so callers must already be on the webview's UI thread. Calls
     * made before setWebview are dropped without error.
     */
    private fun callJsFunction(functionName: String) {
        if(WebviewSingletonMethods::webView.isInitialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(
                    "$functionName();", null
                )
            } else {
                webView.loadUrl("javascript:$functionName();")
            }
        }
    }

    /**
     * Same as callJsFunction but queued onto the webview's UI thread, for callbacks that arrive
     * from other threads.
     */
    private fun callJsUIFunction(functionName: String) {
        if(WebviewSingletonMethods::webView.isInitialized) {
            webView.post(object : Runnable {
                override fun run() {
                    callJsFunction(functionName)
                }
            })
        }
    }
}
