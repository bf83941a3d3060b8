/*
 * Shows a consent screen for linking the account to a connected platform, picked by the "platform"
 * intent extra. For "appToAppAlexa", onCreate fetches two deep-link URLs from
 * ConnectedPlatformsApi and enables the Allow button only when they arrive; Allow then opens one
 * of them and finishes. For any other platform, Allow is enabled at once and calls
 * appFlipAuthorize. That call returns either an authorization code with RESULT_OK or an error
 * result built by handleAppFlipError. The fields carry the session, platform and fetched URLs from
 * onCreate to the click listeners, which run later.
 */
package zalratix.android.connectedPlatforms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.Locale

import zalratix.android.R
import zalratix.android.WebviewSingletonMethods
import zalratix.android.connectedPlatforms.connectedPlatformsApis.ConnectedPlatformsApi

@Suppress("LocalVariableName")
class ConnectedPlatformPermissionsActivity : AppCompatActivity() {

    /**
     * True while moreInfoDiv is shown; only the read-more listener flips it, so the first tap
     * switches to the "read less" state.
     */
    var readMoreEnabled: Boolean = false
    /**
     * Both lateinit URLs are assigned only in a successful getAppToAppUrls response, and Allow is
     * enabled only at that point on the Alexa path; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appToAppFallbackUrl : String
    lateinit  var appToAppUrl : String
    val connectedPlatformsApi = ConnectedPlatformsApi()
    /**
     * Both are overwritten from intent extras in onCreate and become null when the extra is
     * absent, so the later sessionId!! throws in that case.
     */
    var sessionId: String? = ""
    var currentPlatform: String? = ""
    var authCode : String = ""

    object AlexaAppUtil {

        /**
         * Returns false when the package is not installed, because NameNotFoundException is
         * caught. On API 28+ it also requires longVersionCode to be strictly above
         * REQUIRED_MINIMUM_VERSION_CODE. On older APIs, where longVersionCode does not exist,
         * being installed is enough.
         */
        @JvmStatic
        fun doesAlexaAppSupportAppToApp(context: Context): Boolean {

            return try {
                val packageInfo = context.packageManager.getPackageInfo(ALEXA_PACKAGE_NAME, 0)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // Strictly greater, so a version code equal to the minimum still returns
                    // false.
                    packageInfo.longVersionCode > REQUIRED_MINIMUM_VERSION_CODE
                } else {
                    packageInfo != null
                }
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        private const val ALEXA_PACKAGE_NAME = "com.amazon.dee.app"
        private const val REQUIRED_MINIMUM_VERSION_CODE = 866607211
        private const val ALEXA_APP_TARGET_ACTIVITY_NAME  = "com.amazon.dee.app.ui.main.MainActivity"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connected_platform_permissions)

        val dataArray = arrayOf(
                getString(R.string.app_to_app_alexa_more_info_1),
                getString(R.string.app_to_app_alexa_more_info_2),
                getString(R.string.app_to_app_alexa_more_info_3),
                getString(R.string.app_to_app_alexa_more_info_4),
                getString(R.string.app_to_app_alexa_more_info_5),
                getString(R.string.app_to_app_alexa_more_info_6))

        sessionId = intent.getStringExtra("sessionId")
        currentPlatform = intent.getStringExtra("platform")
        val clientId = intent.getStringExtra("CLIENT_ID")
        val redirectUrl = intent.getStringExtra("REDIRECT_URI")

        // Only the language part of the locale is compared, so any English region, such as en-CA,
        // gets the alternate logo.
        val currentLocale = Locale.getDefault().language

        if(currentLocale == "en") {
            val logo = findViewById<ImageView>(R.id.zalratixLogo)
            logo.setImageResource(R.drawable.ic_zalratix_by_sinope)
        }

        val title = findViewById<TextView>(R.id.connectedPlatformTitle)
        // Only the exact string "appToAppAlexa" gets the Alexa title; any other value, including
        // null, gets the app-flip title.
        title.text = getString(if (currentPlatform == "appToAppAlexa") R.string.app_to_app_alexa_title else R.string.app_flip_google_title)

        // The session is stored before any API call is made with it.
        WebviewSingletonMethods.setSession(sessionId)

        if(currentPlatform == "appToAppAlexa") {
                // If the response carries an error, only its code is logged and Allow stays
                // untouched. On success, the URLs are stored before Allow is enabled, so a click
                // always finds them set.
                connectedPlatformsApi.getAppToAppUrls(sessionId!!).subscribe({ response ->
                    if(response.error != null){
                        Log.e("APPTOAPP", response.error.code  + ")" )
                    }else {
                        appToAppUrl = response.app
                        appToAppFallbackUrl = response.fallback

                        val appToAppAllowButton = findViewById<Button>(R.id.appToAppAllowButton)
                        appToAppAllowButton.alpha = 1f
                        appToAppAllowButton.isEnabled = true
                        appToAppAllowButton.isClickable = true
                    }
                }, { error ->
                    Log.e("APPTOAPP", "$error - ${error.printStackTrace()})")
                })

        }else{
            // This path needs no fetched URLs, so the text is swapped and Allow is enabled
            // immediately.
            val appToAppText1 = findViewById<TextView>(R.id.appToAppText1)
            appToAppText1.text = getString(R.string.app_flip_google_text_1)

            val appToAppAllowButton = findViewById<Button>(R.id.appToAppAllowButton)
            appToAppAllowButton.alpha = 1f
            appToAppAllowButton.isEnabled = true
            appToAppAllowButton.isClickable = true
        }

        val readMore = findViewById<TextView>(R.id.readMoreText)
        readMore.setOnClickListener {
            if (readMoreEnabled) {
                findViewById<TextView>(R.id.readMoreText).text = getString(R.string.read_more)
                findViewById<TextView>(R.id.readMoreText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorAccent
                    )
                )
                findViewById<LinearLayout>(R.id.moreInfoDiv).visibility = View.GONE
                readMoreEnabled = false
            } else {
                findViewById<TextView>(R.id.readMoreText).text = getString(R.string.read_less)
                findViewById<TextView>(R.id.readMoreText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.mapCircleFill
                    )
                )
                findViewById<LinearLayout>(R.id.moreInfoDiv).visibility = View.VISIBLE
                readMoreEnabled = true
            }
        }

        val appToAppAllowButton = findViewById<Button>(R.id.appToAppAllowButton)
        // Branches on the same check as the title: Alexa opens a deep link, and every other
        // platform authorizes through the API.
        appToAppAllowButton.setOnClickListener {
            if (currentPlatform == "appToAppAlexa") {
                openAlexaAppToAppUrl(appToAppUrl, appToAppFallbackUrl)
            }else{
                // clientId!! throws if the CLIENT_ID extra was not supplied.
                connectedPlatformsApi.appFlipAuthorize(sessionId!!, clientId!!, "").subscribe(
                    { response ->
                        if(response.error != null){
                            Log.e("APP_FLIP_ERROR", response.error.code)
                            handleAppFlipError(1, 1)
                        }
                        else {
                            authCode = response.authCode

                            // On success the caller receives the code under AUTHORIZATION_CODE
                            // with RESULT_OK.
                            val resultIntent = Intent()
                            resultIntent.putExtra("AUTHORIZATION_CODE", authCode)

                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        }
                    },
                    { error ->
                        // toString, as the message may be null
                        Log.e("APP_FLIP_ERROR", error.toString())
                        handleAppFlipError(1, 5)
                    }
                )
            }
        }

        val appToAppCancelButton = findViewById<Button>(R.id.appToAppCancelButton)
        appToAppCancelButton.setOnClickListener {
            // Only exactly "appFlipGoogle" returns an error result (2, 13). Any other platform
            // just finishes with no result set.
            if(currentPlatform == "appFlipGoogle"){
                handleAppFlipError(2, 13)
            }else {
                finish()
            }
        }


        // Bind data to UI
        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(this,
                R.layout.connected_platforms_permissions_list_style, dataArray)
        // Shows the six more-info strings in dataArray order.
        val listView: ListView = findViewById<ListView>(R.id.permissionsList)
        listView.adapter = adapter
    }

    /**
     * finish() does not stop this method, so startActivity still runs afterwards. Finishing first
     * keeps this screen off the back stack when the user returns.
     */
    internal fun openAlexaAppToAppUrl(alexaAppUrl: String, lwaFallbackUrl: String) {

        //if supported, open App-to-App deeplink
        //otherwise, open LWA fallback deeplink
        if (AlexaAppUtil.doesAlexaAppSupportAppToApp(this)) {
            val appToAppIntent = getAppToAppIntent(alexaAppUrl)
            finish()
            startActivity(appToAppIntent)
        } else {
            val appToAppIntent = getAppToAppIntent(lwaFallbackUrl)
            finish()
            startActivity(appToAppIntent)
        }
    }

    /**
     * No package or component is set, so the system chooses the handler from the URI alone.
     */
    private fun getAppToAppIntent(appToAppUrl: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(appToAppUrl))
    }


    /**
     * Result code -2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so callers can tell errors
     * apart. The description is always "Invalid Request". For example, back on appFlipGoogle gives
     * ERROR_TYPE 2, ERROR_CODE 14.
     */
    internal fun handleAppFlipError(errorType : Int, errorCode: Int) {
        val returnIntent = Intent()
        returnIntent.putExtra("ERROR_TYPE", errorType)
        returnIntent.putExtra("ERROR_CODE", errorCode)
        returnIntent.putExtra("ERROR_DESCRIPTION", "Invalid Request")
        setResult(-2, returnIntent)
        finish()
    }

    override fun onBackPressed() {
        // Mirrors the Cancel button, but back reports code 14 instead of 13.
        if (currentPlatform == "appFlipGoogle") {
            handleAppFlipError(2, 14)
        } else {
            super.onBackPressed()
        }
    }

}
