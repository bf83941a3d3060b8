/*
 * Handles the app link that carries the result of an authorization redirect. onCreate keeps the
 * intent's action and data URI. onStart shows the loading view, wires the return button, then
 * validates the URI: an "error" query parameter shows the failure view directly, otherwise state,
 * code and scope go with the stored session to authorize. The pending call is kept in
 * authorizeRequest so onStop can dispose it, and each later onStart sends it again.
 */
package zalratix.android.connectedPlatforms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import zalratix.android.R
import zalratix.android.WebviewSingletonMethods
import zalratix.android.connectedPlatforms.connectedPlatformsApis.AuthorizeRequestResponse
import zalratix.android.connectedPlatforms.connectedPlatformsApis.ConnectedPlatformsApi

class AppToAppAlexaReturn: AppCompatActivity() {

    lateinit var appLinkIntent: Intent
    lateinit var appLinkAction: String
    lateinit var appLinkData: Uri

    var alexaAppToAppApi = ConnectedPlatformsApi()
    /**
     * Filled from the URI query; getQueryParameter gives null for an absent parameter, and null is
     * passed to authorize as is.
     */
    var code: String? = ""
    var scope: String? = ""
    var state: String? = ""
    private var authorizeRequest: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_to_app_alexa_return)
        appLinkIntent = intent
        // The !! operators throw if the activity is launched without an action or data URI, so it
        // expects a link intent.
        appLinkAction = appLinkIntent.action!!
        appLinkData = appLinkIntent.data!!
    }

    override fun onStart() {
        super.onStart()
        setCurrentView("")
        // The listener is set again on every onStart, replacing the previous one; it finishes the
        // screen and asks the singleton to refresh.
        findViewById<Button>(R.id.appToAppReturnButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                this@AppToAppAlexaReturn.finish()
                WebviewSingletonMethods.sendRefreshRequest();
            }
        })
        validateAmazonReturnAnswer();
    }

    // A pending authorize call ends with the screen; onStart sends it again.
    override fun onStop() {
        authorizeRequest?.dispose()
        super.onStop()
    }

    private fun validateAmazonReturnAnswer() {
        // The presence of "error" picks the branch: a link ending in "?error=access_denied" shows
        // the failure view with that text and makes no network call.
        val error = appLinkData.getQueryParameter("error")
        if (error == null) {
            this.code = appLinkData.getQueryParameter("code")
            this.scope = appLinkData.getQueryParameter("scope")
            this.state = appLinkData.getQueryParameter("state")
            val session = WebviewSingletonMethods.getSession();

            // Kept so onStop can cancel the call before its callbacks touch views of a stopped
            // screen.
            authorizeRequest = alexaAppToAppApi.authorize(session, this.state, this.code, this.scope).subscribe(
                    Consumer<AuthorizeRequestResponse> {
                        if (it.success) {
                            setCurrentView("success")
                        } else {
                            setCurrentView("failure")
                            // A response with success false carries no reason here, so a fixed
                            // text is shown.
                            findViewById<TextView>(R.id.errorCode).text = "unknown_error"
                        }
                    },
                    Consumer<Throwable> {
                        setCurrentView("failure")
                        // The throwable's message may be null.
                        findViewById<TextView>(R.id.errorCode).text = it.message
                    }
            )
        } else {
            setCurrentView("failure")
            findViewById<TextView>(R.id.errorCode).text = error
        }
    }

    /**
     * "success" and "failure" each show one result panel plus the return button. Any other string,
     * such as the "" from onStart, shows loading and hides both panels but leaves the return
     * button's visibility unchanged.
     */
    private fun setCurrentView(type: String) {
        when (type) {
            "success" -> {
                findViewById<ConstraintLayout>(
                    R.id.loadingView
                ).visibility = View.GONE
                findViewById<ConstraintLayout>(
                    R.id.successView
                ).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(
                    R.id.errorView
                ).visibility = View.GONE
                findViewById<LinearLayout>(
                    R.id.returnButtonView
                ).visibility = View.VISIBLE
            }
            "failure" -> {
                findViewById<ConstraintLayout>(
                    R.id.loadingView
                ).visibility = View.GONE
                findViewById<ConstraintLayout>(
                    R.id.successView
                ).visibility = View.GONE
                findViewById<ConstraintLayout>(
                    R.id.errorView
                ).visibility = View.VISIBLE
                findViewById<LinearLayout>(
                    R.id.returnButtonView
                ).visibility = View.VISIBLE
            }
            else -> {
                findViewById<ConstraintLayout>(
                    R.id.loadingView
                ).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(
                    R.id.successView
                ).visibility = View.GONE
                findViewById<ConstraintLayout>(
                    R.id.errorView
                ).visibility = View.GONE
            }
        }
    }

    /**
     * Returns the input only when it is one of the listed codes, otherwise "": "server_error"
     * gives "server_error", and "foo" gives "".
     */
    private fun getError(error: String): String {
        when (error) {
            "invalid_request" -> return error
            "access_denied" -> return error
            "unauthorized_client" -> return error
            "unsupported_response_type" -> return error
            "invalid_scope" -> return error
            "temporarily_unavailable" -> return error
            "server_error" -> return error
        }
        return ""
    }
}
