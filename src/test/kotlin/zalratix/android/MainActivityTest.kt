/*
 * Robolectric tests that launch MainActivity through AppRun and then check what it did: the URL
 * and JavaScript its WebView got, the bridges it registered, the activities it started, and its
 * toasts and dialogs. Each test starts from a new activity. Two tests use reflection to reach
 * private fields (timeEllapsedOnPauseStart and WebviewSingletonMethods.webView), so renaming those
 * fields breaks the tests only when they run, not when they compile.
 */
package zalratix.android

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zalratix.android.AppRun.launchMain
import zalratix.android.AppRun.lastScript
import zalratix.android.AppRun.webView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A minimal main-frame GET request with a gesture, so that shouldOverrideUrlLoading can be
     * called directly with nothing varying but the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun onlineLaunchLoadsThePortalAndRegistersTheBridges() {
        val activity = launchMain().get()

        assertEquals("https://portal.example", shadowOf(webView(activity)).lastLoadedUrl)
        // Every one of these six names must be registered on the WebView, because the page reaches
        // the native side only through them.
        for (name in listOf("geofenceAndroid", "generalAndroidBridge", "wifiNativeBridge", "wifiBridge",
                "connectedPlatformsBridge", "messagingBridge")) {
            assertNotNull(name, shadowOf(webView(activity)).getJavascriptInterface(name))
        }
        val nm = AppRun.context.getSystemService(android.app.NotificationManager::class.java)
        // Launch also creates the notification channel, whose id comes from a string resource that
        // MessagingTest checks on posted notifications.
        assertNotNull(nm.getNotificationChannel(AppRun.context.getString(R.string.firebase_notification_channel_id)))
    }

    @Test
    fun offlineLaunchOpensNoInternetWhoseButtonStartsMainActivityAgain() {
        // The activity is built directly instead of through launchMain, because launchMain would
        // set the transport back to Wi-Fi. With no transport, MainActivity is expected to start
        // NoInternet and finish.
        AppRun.network(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(NoInternet::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)

        // NoInternet is built from the same intent MainActivity started, so it sees what
        // MainActivity passed it.
        val noInternet = Robolectric.buildActivity(NoInternet::class.java, next).setup().get()
        noInternet.findViewById<Button>(R.id.button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(noInternet).nextStartedActivity.component!!.className)
        assertTrue(noInternet.isFinishing)
    }

    @Test
    fun pageCookiesAreKeptForTheNativeSide() {
        val activity = launchMain().get()
        CookieManager.getInstance().setCookie("https://portal.example", "session=s-123")
        CookieManager.getInstance().setCookie("https://portal.example", "refreshToken=r-456")

        // Calling the client's doUpdateVisitedHistory by hand is what copies the portal's session
        // and refreshToken cookies into WebviewSingletonMethods.
        shadowOf(webView(activity)).webViewClient.doUpdateVisitedHistory(webView(activity), "https://portal.example/home", false)

        assertEquals("s-123", WebviewSingletonMethods.getSession())
        assertEquals("r-456", WebviewSingletonMethods.getToken())
        // Running init again with the activity must keep the session that was read from the
        // cookie.
        WebviewSingletonMethods.init(activity)
        assertEquals("s-123", WebviewSingletonMethods.getSession())
    }

    @Test
    fun backGoesBackInTheWebHistoryThenQuitsOnASecondPress() {
        val activity = launchMain().get()
        // While the WebView can go back, Back goes back exactly once. Once it cannot, the first
        // press only shows the toast, and the second press finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView(activity)).goBackInvocations)

        shadowOf(webView(activity)).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.back_double_press_text), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun returnFromTheWifiSetUpTellsThePage() {
        val controller = launchMain()
        // A new intent that carries fromWifi=true must make the page run onWifiInstallationDone().
        controller.newIntent(Intent(AppRun.context, MainActivity::class.java).putExtra("fromWifi", true))
        assertEquals("onWifiInstallationDone();", lastScript(controller.get()))
    }

    @Test
    fun returnAfterTenMinutesReloadsThePage() {
        val controller = launchMain()
        controller.pause()
        // Sets the pause start to 11 minutes ago, past the ten-minute mark, so that resume reloads
        // the page through the javascript: URL.
        MainActivity::class.java.getDeclaredField("timeEllapsedOnPauseStart").apply { isAccessible = true }
            .set(controller.get(), System.currentTimeMillis() - 11 * 60_000)
        controller.resume()
        assertEquals("javascript:window.location.reload( true )", shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun fileLinksAndNoTrueLinksOpenOutsideTheWebView() {
        val activity = launchMain().get()
        val client = shadowOf(webView(activity)).webViewClient
        // A .csv, .pdf or .txt link, a link whose query has no=true, and a link to another host
        // must each be taken from the WebView and opened with ACTION_VIEW on the same URL.
        for (url in listOf("https://portal.example/report.csv", "https://portal.example/bill.pdf",
                "https://portal.example/log.txt", "https://help.example/page?no=true", "https://elsewhere.example/home")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView(activity), request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://portal.example/home")))
        // A path that only contains "pdf" but does not end in .pdf stays in the WebView, and so
        // does the portal's own page, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://portal.example/help/pdfguide")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aRefusedLocationPermissionIsExplainedThenTheAppCloses() {
        val activity = launchMain().get()
        // No location permission has been granted, so askPermission answers false.
        assertFalse(activity.askPermission())
        // The request code is Location.coarse.ordinal, and the denied result must bring up an
        // explaining dialog. The activity finishes after its neutral button is pressed, which the
        // test waits for with until because it happens after the looper runs.
        activity.onRequestPermissionsResult(MainActivity.Location.coarse.ordinal, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("A granted permission"))
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        AppRun.until { activity.isFinishing }
    }

    @Test
    fun aSessionSentBeforeThePageExistsIsDropped() {
        // Clears the static WebView by reflection. The test has no assertion, so it passes as long
        // as sendSessionIdToWebview does not throw when no page exists.
        WebviewSingletonMethods::class.java.getDeclaredField("webView").apply { isAccessible = true }.set(null, null)
        WebviewSingletonMethods.sendSessionIdToWebview("s-1")
    }
}
