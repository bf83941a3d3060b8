/*
 * Tests the Alexa app-to-app and Google app flip linking against a Backend that each test instance
 * starts before MainActivity, so that serverHost points at it, and stops in stop. The page's
 * bridge call starts ConnectedPlatformPermissionsActivity. Its Allow button becomes enabled only
 * after a round trip to the backend, which the tests wait for. Allow then opens the partner link
 * or returns a code. AppToAppAlexaReturn handles the Alexa return link, and AppFlipReturn answers
 * Google's app flip call.
 */
package zalratix.android.connectedPlatforms

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zalratix.android.AppRun
import zalratix.android.AppRun.until
import zalratix.android.R
import zalratix.android.WebviewSingletonMethods

@RunWith(RobolectricTestRunner::class)
class ConnectedPlatformsTest {
    private val backend = AppRun.backend()
    private val main = AppRun.launchMain().get()
    private val bridge = AppRun.bridge<ConnectedPlatformsBridge>(main, "connectedPlatformsBridge")

    @After
    fun stop() = backend.stop()

    /**
     * Installs com.amazon.dee.app with the given long version code, which the permissions screen
     * reads to choose the link Allow opens.
     */
    private fun installAlexaApp(versionCode: Long) {
        shadowOf(main.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.amazon.dee.app"
            longVersionCode = versionCode
        })
    }

    /**
     * Builds the permissions screen either from the intent MainActivity started or from a
     * hand-made one that carries the sessionId and platform extras.
     */
    private fun permissionsScreen(intent: Intent) = Robolectric.buildActivity(ConnectedPlatformPermissionsActivity::class.java, intent).setup().get()

    @Test
    fun appToAppAlexaAllowOpensTheAlexaAppWithTheServersLink() {
        val (_, session, _) = backend.addUser("Home")
        installAlexaApp(866607212)
        bridge.appToAppAlexa(session)
        val screen = permissionsScreen(shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.app_to_app_alexa_title), screen.findViewById<TextView>(R.id.connectedPlatformTitle).text)
        // The Alexa screen lists six permissions.
        assertEquals(6, screen.findViewById<ListView>(R.id.permissionsList).adapter.count)

        val allow = screen.findViewById<Button>(R.id.appToAppAllowButton)
        // Allow is enabled only once the screen has a state from the backend. That state, the
        // backend's single recorded one, is expected in the opened link's state query parameter.
        until { allow.isEnabled }
        allow.performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://alexa.amazon.com/spa/skill-account-linking-consent"))
        assertEquals(backend.appToAppStates.keys.single(), opened.data!!.getQueryParameter("state"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anOldOrMissingAlexaAppGetsTheFallbackLinkAndReadMoreShowsThePermissions() {
        val (_, session, _) = backend.addUser("Home")
        installAlexaApp(866607211)
        val screen = permissionsScreen(Intent().putExtra("sessionId", session).putExtra("platform", "appToAppAlexa"))
        val readMore = screen.findViewById<TextView>(R.id.readMoreText)
        // Read more toggles both the extra info's visibility and its own text, and a second click
        // hides the info again.
        readMore.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<LinearLayout>(R.id.moreInfoDiv).visibility)
        assertEquals(screen.getString(R.string.read_less), readMore.text)
        readMore.performClick()
        assertEquals(View.GONE, screen.findViewById<LinearLayout>(R.id.moreInfoDiv).visibility)

        val allow = screen.findViewById<Button>(R.id.appToAppAllowButton)
        until { allow.isEnabled }
        allow.performClick()
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("https://www.amazon.com/ap/oa"))
    }

    @Test
    fun theAlexaReturnLinkAuthorizesAndReturnRefreshesThePage() {
        val (user, session, _) = backend.addUser("Home")
        // The return screen authorizes with the session kept in WebviewSingletonMethods, so it is
        // set here first.
        WebviewSingletonMethods.setSession(session)
        val permissions = permissionsScreen(Intent().putExtra("sessionId", session).putExtra("platform", "appToAppAlexa"))
        until { permissions.findViewById<Button>(R.id.appToAppAllowButton).isEnabled }
        val state = backend.appToAppStates.keys.single()
        // The return link carries code, scope and state, the fields of AuthorizeRequestBody, with
        // the state the backend issued to the permissions screen.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/alexa?code=amzn-code&scope=alexa::skills:account_linking&state=$state"))
        val screen = Robolectric.buildActivity(AppToAppAlexaReturn::class.java, link).setup().get()

        until { screen.findViewById<View>(R.id.successView).visibility == View.VISIBLE }
        // The backend must record the user as linked. The return button then finishes the screen
        // and asks the page to refresh.
        assertTrue(user.id in backend.alexaLinkedUsers)
        screen.findViewById<Button>(R.id.appToAppReturnButton).performClick()
        assertTrue(screen.isFinishing)
        assertEquals("refreshPage();", AppRun.lastScript(main))
    }

    @Test
    fun theAlexaReturnShowsTheErrorItCarriesOrTheServersRefusal() {
        val (_, session, _) = backend.addUser("Home")
        WebviewSingletonMethods.setSession(session)
        // A link that carries error shows that error at once, without waiting, and the screen
        // shows its text as the code.
        val denied = Robolectric.buildActivity(AppToAppAlexaReturn::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/alexa?error=access_denied"))).setup().get()
        assertEquals(View.VISIBLE, denied.findViewById<View>(R.id.errorView).visibility)
        assertEquals("access_denied", denied.findViewById<TextView>(R.id.errorCode).text)

        // A state the backend never issued is refused by the server, and the screen shows
        // unknown_error once the answer arrives.
        val forged = Robolectric.buildActivity(AppToAppAlexaReturn::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/alexa?code=c&state=unknown"))).setup().get()
        until { forged.findViewById<View>(R.id.errorView).visibility == View.VISIBLE }
        assertEquals("unknown_error", forged.findViewById<TextView>(R.id.errorCode).text)
    }

    @Test
    fun appFlipGoogleKeepsTheSessionAndOpensGoogleHome() {
        // appFlipGoogle stores the page's session and opens the Google Home link.
        bridge.appFlipGoogle("page-session")
        assertEquals("page-session", WebviewSingletonMethods.getSession())
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://madeby.google.com/home-app/"))
    }

    @Test
    fun appFlipRefusesACallerThatIsNotTheGoogleApp() {
        // This intent has no sessionId, and the activity is started by the test rather than by the
        // Google app. It must answer with result code -2 and the error extras below, without
        // sending any request to the backend.
        val flip = Intent().putExtra("CLIENT_ID", "GOOGLE_APP_FLIP_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com")
            .putExtra("REDIRECT_URI", "https://oauth-redirect.googleusercontent.com/r/zalratix")
        val screen = Robolectric.buildActivity(AppFlipReturn::class.java, flip).setup().get()
        assertEquals(-2, shadowOf(screen).resultCode)
        assertEquals(1, shadowOf(screen).resultIntent.getIntExtra("ERROR_CODE", 0))
        assertEquals(5, shadowOf(screen).resultIntent.getIntExtra("ERROR_TYPE", 0))
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun appFlipPermissionsAllowReturnsAnAuthorizationCodeAndCancelOrBackReturnErrors() {
        val (user, session, _) = backend.addUser("Home")
        val flip = Intent().putExtra("sessionId", session).putExtra("platform", "appFlipGoogle")
            .putExtra("CLIENT_ID", "GOOGLE_APP_FLIP_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com")
        val allowed = permissionsScreen(flip)
        assertEquals(allowed.getString(R.string.app_flip_google_title), allowed.findViewById<TextView>(R.id.connectedPlatformTitle).text)
        // Allow goes through the backend, so the test waits for the screen to finish, then checks
        // that the returned AUTHORIZATION_CODE maps to this user in the backend.
        allowed.findViewById<Button>(R.id.appToAppAllowButton).performClick()
        until { allowed.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(allowed).resultCode)
        val code = shadowOf(allowed).resultIntent.getStringExtra("AUTHORIZATION_CODE")
        assertEquals(user.id, backend.appFlipCodes[code])

        val cancelled = permissionsScreen(flip)
        // Cancel and Back set their result at once with result code -2, and they differ only in
        // ERROR_CODE, 13 and 14.
        cancelled.findViewById<Button>(R.id.appToAppCancelButton).performClick()
        assertEquals(-2, shadowOf(cancelled).resultCode)
        assertEquals(13, shadowOf(cancelled).resultIntent.getIntExtra("ERROR_CODE", 0))

        val back = permissionsScreen(flip)
        back.onBackPressed()
        assertEquals(-2, shadowOf(back).resultCode)
        assertEquals(14, shadowOf(back).resultIntent.getIntExtra("ERROR_CODE", 0))
    }
}
