/*
 * Hosts one WebView that shows the web portal and hands native bridges to its JavaScript, with
 * lifecycle, permission and back handling around it. onCreate creates the notification channel,
 * opens NoInternet when getConnectionType reports no network, configures the WebView and its
 * client, registers the bridge objects and gives the view to WebviewSingletonMethods. The client
 * keeps portal navigation inside the view and copies the session and refresh token cookies to
 * WebviewSingletonMethods on every history update. onPause and onStop stamp a time that onStart
 * and onResume compare against to force a page reload after a long absence.
 */
package zalratix.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_main.*

import zalratix.android.Wifi.WifiBridge
import zalratix.android.connectedPlatforms.ConnectedPlatformsBridge
import zalratix.android.firebase.MessagingInterface
import zalratix.android.geofence.GeofencingInterface
import zalratix.android.wifiNative.WifiNativeWebInterface

class MainActivity : AppCompatActivity() {
    /**
     * Only the ordinal of coarse, which is 0, is used: askPermission sends it as the request code
     * and onRequestPermissionsResult matches on it.
     */
    enum class Location { coarse, fine }
    /**
     * Written only by onRequestPermissionsResult from the first grant result, and keeps its last
     * value until another result arrives.
     */
    var HasPermission: Boolean = false
    /**
     * True for 2000 ms after a back press that found no WebView history; a second press in that
     * window reaches the default back handling.
     */
    private var doubleBackPressOnce: Boolean = false
    private var geofencingClient: GeofencingClient? = null

    /**
     * Wall-clock milliseconds; 0 means no pause or stop has happened yet, which the > 0 guards in
     * onStart and onResume rely on.
     */
    private var timeEllapsedOnPauseStart : Long = 0L
    private var timeEllapsedOnPauseEnd : Long = 0L

    override fun onStop() {
        // Overwrites the earlier onPause stamp, so the absence is measured from the later of the
        // two.
        timeEllapsedOnPauseStart = System.currentTimeMillis()
        // Writes the cookies held in memory to persistent storage, so the portal session outlives
        // the process.
        CookieSyncManager.getInstance().sync()
        super.onStop()
    }
    override fun onPause() {
        timeEllapsedOnPauseStart = System.currentTimeMillis()
        super.onPause()
    }
    override fun onResume() {
        // For example, a pause stamped at T and a resume at T + 700000 give 700000 > 600000 and a
        // reload, while a resume at T + 300000 keeps the page.
        timeEllapsedOnPauseEnd = System.currentTimeMillis()
        // 600 seconds after the app was paused, the view will be reloaded
        if (timeEllapsedOnPauseStart > 0 && timeEllapsedOnPauseEnd - timeEllapsedOnPauseStart > 600000 && webView != null) {
            // A javascript: URL runs the script inside the current page instead of navigating
            // away, so the page reloads itself.
            webView.loadUrl("javascript:window.location.reload( true )")
        }
        super.onResume()
    }

    override fun onNewIntent(intent: Intent?) {
        // Only an intent whose fromWifi extra is true tells WebviewSingletonMethods the wifi
        // installation finished; a missing extra reads as false.
        if (intent!!.getBooleanExtra("fromWifi", false)) {
            WebviewSingletonMethods.onWifiInstallationDone()
        }
        super.onNewIntent(intent)
    }
    override fun onStart() {
        // Skips the check until a pause or stop has stamped a start time.
        if (this.timeEllapsedOnPauseStart > 0) {
            this.timeEllapsedOnPauseEnd = System.currentTimeMillis()

            // 600 seconds after the app was paused, the view will be reloaded
            if (this.timeEllapsedOnPauseEnd - this.timeEllapsedOnPauseStart > 600000 && webView != null) {
                webView.loadUrl("javascript:window.location.reload( true )")
            }
        }
        super.onStart()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        // Action and data of the intent that started the activity
        val intent: Intent = getIntent()
        val action = intent.action
        val data: Uri? = intent.data


        // WebviewSingletonMethods gets the activity here, before setWebview hands it the
        // configured WebView further down.
        WebviewSingletonMethods.init(this)

        that = this
        // The theme has to be set before super.onCreate and setContentView so that it applies to
        // the inflated layout.
        setTheme(R.style.AppTheme)

        geofencingClient = LocationServices.getGeofencingClient(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorNavigationBar)
        }

        // First, create the notification channel

        /*-------------------- CREATES THE FIREBASE MESSAGING NOTIFICATION CHANNEL --------------------*/
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             val name = getString(R.string.firebase_notification_channel_name)
             val descriptionText = getString(R.string.firebase_notification_channel_description)
             val importance = NotificationManager.IMPORTANCE_DEFAULT;
             val channelId = resources.getString(R.string.firebase_notification_channel_id)
             // The same id is registered on every launch; the system keeps one channel per id and
             // only updates its name and description.
             val channel = NotificationChannel(channelId, name, importance).apply {
                 description = descriptionText
             }

             val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
             notificationManager.createNotificationChannel(channel)
         }

        // 0 is the "no network" result of getConnectionType; NoInternet can start this activity
        // again to repeat the check.
        if (getConnectionType(applicationContext) == 0) {
            startActivity(Intent(this, NoInternet::class.java))
            finish()
        }
        super.onCreate(savedInstanceState)

        // On Android 6.0, asks for the permission to modify system settings

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            firstCheck()
}

        // webView is the layout's view reached through the synthetic import; it exists only after
        // setContentView.
        setContentView(R.layout.activity_main)

        if (webView != null) {

            // Turns on web debugging if BuildConfig.WEBVIEW_DEBUG is on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(BuildConfig.WEBVIEW_DEBUG)
                }

            // Turns on AcceptThirdPartyCookies if android version > 20 (Lollipop)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
                }

            /*-------------------- ENABLE OFF SCREEN PRERASTERIZATION --------------------*/

                // Turns on off screen prerasterization if android >= Marshmallow
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    webView.getSettings().setOffscreenPreRaster(true)
                }

            /*-------------------- END OF ENABLE OFF SCREEN PRERASTERIZATION --------------------*/


            /*-------------------- SETTING CUT OFF --------------------*/
                // Keeps the text size at 100 %, whatever the system font size
                 webView.getSettings().setTextZoom(100)

            /*-------------------- END OF SETTING CUT OFF --------------------*/

            /*-------------------- WEBSQL CODE --------------------*/

                // For the old SQL code ( the web version of SQLite) to work
                webView.getSettings().setDatabaseEnabled(true)
                // App cache files go into the app's cache directory, which the system may clear
                // when storage runs low.
                webView.getSettings().setAppCacheEnabled(true)
                webView.getSettings().setAppCachePath(cacheDir.path)

            /*-------------------- END OF WEBSQL CODE --------------------*/


            /*-------------------- SETTING UP COOKIES AND THE COOKIE MANAGER --------------------*/

                // Set the application to have JavaScript enabled, else nothing will load
                // Set localStorage to be accessible
                webView.getSettings().setDomStorageEnabled(true)
                // Without JavaScript neither the portal nor the bridges registered below would
                // work.
                webView.getSettings().setJavaScriptEnabled(true)
                webView.getSettings().setAllowFileAccess(true)
                webView.getSettings().setAppCacheEnabled(true)

                // This color shows until the page paints its own content.
                webView.setBackgroundColor(ContextCompat.getColor(baseContext, R.color.colorPrimary))
                webView.loadUrl("https://portal.example")

                // Allow cookies to be written
                CookieManager.getInstance().setAcceptCookie(true)

            /*-------------------- END OF SETTING UP COOKIES AND THE COOKIE MANAGER --------------------*/

            WebviewSingletonMethods.setWebview(webView, this)


            /*-------------------- WEBVIEW CLIENT TARGET CONFIGURATION --------------------*/

                webView.setWebViewClient(object : WebViewClient() {

                    // Returning true hands the URL to another app through ACTION_VIEW; falling
                    // through to super keeps it in the WebView. The regex matches anywhere in the
                    // URL, so a link ending in report.pdf, or one with .pdf in its query, opens
                    // outside even on the portal host.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                        var currentUrl = request?.url?.toString()
                        val myRegex = Regex("(?:\\.csv)|(?:\\.pdf)|(?:\\.txt)")
                        // csv, pdf and txt files, links with "no=true" and pages outside the portal are opened
                        // outside of the webview, so that only the portal reaches the native bridges
                        if ( currentUrl != null && (myRegex.containsMatchIn(currentUrl) || currentUrl.contains("no=true") || request?.url?.host != "portal.example")) {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl))
                            startActivity(browserIntent)
                            return true
                        } else  {
                            return super.shouldOverrideUrlLoading(view, request)
                        }
                    }

                    // Runs on each navigation that changes history, including reloads, so the
                    // native copies of the cookies follow the page's login state.
                    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                        val cookies = CookieManager.getInstance()
                        cookies.flush()
                        // Yields the portal's cookies as one "name=value; name=value" string, or
                        // null when there are none.
                        val parts = cookies.getCookie("https://portal.example")

                        if (parts != null) {
                            // Keeps the session and refresh token cookies for the native side
                            val splits = parts.replace(" ", "").split(";")
                            val cookieParts = HashMap<String, String>()
                            for (i in splits) {
                                cookieParts.put(i.substring(0, i.indexOf('=')), i.substring(i.indexOf('=') + 1, i.length))
                            }
                            // A cookie that is absent passes null.
                            WebviewSingletonMethods.setSession(cookieParts["session"])
                            WebviewSingletonMethods.setToken(cookieParts["refreshToken"])
                        }

                        super.doUpdateVisitedHistory(view, url, isReload)
                    }

                    // Both error callbacks, the deprecated code-based one and the request-based
                    // one, are left empty, so load errors get no native reaction.
                    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                    }
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    }
                })

            /*-------------------- END OF WEBVIEW CLIENT TARGET CONFIGURATION --------------------*/


            /*-------------------- ADDING JAVASCRIPT INTERFACE --------------------*/

                // Exposes the native bridges to the javascript of the webpage

                webView.addJavascriptInterface(GeofencingInterface(this, webView), JAVASCRIPT_OBJ_GEOFENCING)
                // Each object becomes a global on the page's window under its name, and page
                // script can call only its @JavascriptInterface methods.
                webView.addJavascriptInterface(GeneralInterface(this), JAVASCRIPT_OBJ_GENERAL)
                webView.addJavascriptInterface(WifiNativeWebInterface(this), JAVASCRIPT_OBJ_WIFINATIVE)
                webView.addJavascriptInterface(WifiBridge(this), JAVASCRIPT_OBJ_WIFI)

                // Connected platforms bridge
                webView.addJavascriptInterface(ConnectedPlatformsBridge(this), JAVASCRIPT_OBJ_CONNECTED_PLATFORMS)

                // Firebase messaging bridge
                webView.addJavascriptInterface(MessagingInterface(this, webView), JAVASCRIPT_OBJ_MESSAGING)

            /*-------------------- END OF ADDING JAVASCRIPT INTERFACE --------------------*/
        }
    }


    /**
     * Wi-Fi is tested before cellular, so a network with both transports reports 2. Any other
     * transport, or no active network, leaves 0. Below API 23 the type of the active network is
     * used instead.
     */
    private fun getConnectionType(context: Context): Int {
        var result = 0 // Returns connection type. 0: none; 1: mobile data; 2: wifi
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = cm?.getNetworkCapabilities(cm.activeNetwork)
            if (networkCapabilities != null) {
                result = if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    2
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    1
                } else {
                    0
                }
            }
        } else {
            cm?.run {
                cm.activeNetworkInfo?.run {
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        result = 2
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        result = 1
                    }
                }
            }
        }
        return result
    }

    override fun onDestroy() {
        // The bridges are unregistered before destroy, since the WebView can't be used after that
        // call.
        webView.removeJavascriptInterface(JAVASCRIPT_OBJ_GENERAL)
        webView.removeJavascriptInterface(JAVASCRIPT_OBJ_GEOFENCING)
        webView.removeJavascriptInterface(JAVASCRIPT_OBJ_WIFI)
        webView.removeJavascriptInterface(JAVASCRIPT_OBJ_MESSAGING)
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Page script reaches each bridge as window.<name>, so renaming one breaks every page call to
     * it.
     */
    private val JAVASCRIPT_OBJ_WIFI = "wifiBridge"
    private val JAVASCRIPT_OBJ_GEOFENCING = "geofenceAndroid"
    private val JAVASCRIPT_OBJ_GENERAL = "generalAndroidBridge"
    private val JAVASCRIPT_OBJ_WIFINATIVE = "wifiNativeBridge"
    private val JAVASCRIPT_OBJ_CONNECTED_PLATFORMS = "connectedPlatformsBridge"
    private val JAVASCRIPT_OBJ_MESSAGING = "messagingBridge"

    private var that: MainActivity = this

    /*-------------------- PERMISSION GRANTING ALGORITHM --------------------*/


    fun askPermission(): Boolean {
        // Returns true at once below API 23 or when fine location is already granted. Otherwise it
        // starts the request and returns false, and the answer arrives later in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(baseContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Builds a one-element array holding the fine location permission.
            ActivityCompat.requestPermissions(this, Array<String>(1) { Manifest.permission.ACCESS_FINE_LOCATION}, Location.coarse.ordinal)
            return false
        } else {
            return true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request delivers empty results, which this guard ignores.
        if (requestCode == Location.coarse.ordinal && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                HasPermission = true
            } else {
                HasPermission = false
                // True after a plain denial; false once the user has chosen not to be asked again,
                // in which case the message also gives the settings path.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    quitTheApp("A granted permission to access your device \"Location\" is required." +
                            " As you denied it, the App will close.")
                }
                else
                {
                    quitTheApp("A granted permission to access your device \"Location\" is required. As you denied it, the App will close." +
                            "To give back permission go to :\n \n" +
                            "Settings > App > Zalratix > Permission\n \n and toggle the location switch")
                }
            }
        }
    }

    /**
     * Shows a dialog whose only button, OK, finishes the activity through okAction.
     */
    private fun quitTheApp(message: String) {
        val builder: AlertDialog.Builder

        // The themed builder is used only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(this, R.style.dialogTheme)
        } else {
            builder = AlertDialog.Builder(this)
        }
        builder.setTitle("Access location denied").setMessage(message)
        builder.setNeutralButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                okAction()
            }
        })
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.show()
    }

    private fun okAction() {
        this.finish()
    }

    /*-------------------- END OF PERMISSION GRANTING ALGORITHM --------------------*/


    companion object {

        /**
         * A plain explicit intent for MainActivity, with no extras or flags.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }
    }

    /*-------------------- android >= M, run-time checks --------------------*/

    // On Android 6.0, asks for the write settings permission if it isn't granted

    fun firstCheck() {
        // The release is compared as an exact string, so "6.0.1" does not match.
        if (Build.VERSION.RELEASE == "6.0" && !Settings.System.canWrite(baseContext)) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.android_6_permission_text))
                .setCancelable(false)
                .setNeutralButton("OK") { dialog: DialogInterface, id: Int ->
                    displayWarning()
                }
            builder.create()
            builder.show()
        }
    }

    // Opens the write settings screen of the app
    private fun displayWarning() {
        // Opens the system screen where the user can let this package modify system settings.
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        intent.data = Uri.parse("package:" + baseContext.packageName)
        startActivityForResult(intent, 200)
    }

    // Press back twice to quit the app
    override fun onBackPressed() {
        // For example, a first press with page history goes back one page and leaves the flag
        // false. Without history it sets the flag and shows the toast. A second press within 2000
        // ms reaches super.onBackPressed, which closes the activity.
        if (doubleBackPressOnce==false) {
            if (webView.canGoBack() == true) {
                webView.goBack()
            } else {
                doubleBackPressOnce = true
                Toast.makeText(this, this.getString(R.string.back_double_press_text), Toast.LENGTH_SHORT).show()
                // A Handler built without a looper uses the current thread's looper, here the main
                // thread's, so the reset runs on the UI thread.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        doubleBackPressOnce = false
                    }
                }, 2000)
            }
        } else {
            super.onBackPressed()
        }
    }
}
