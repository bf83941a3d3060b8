package zalratix.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun setNetwork(transport: Int?) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (transport != null) shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun onlineLaunchLoadsThePortalAndRegistersTheBridges() {
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://portal.example", shadowOf(webView).lastLoadedUrl)
        for (name in listOf("geofenceAndroid", "generalAndroidBridge", "wifiNativeBridge", "wifiBridge",
                "connectedPlatformsBridge", "messagingBridge")) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        assertNotNull(nm.getNotificationChannel(context.getString(R.string.firebase_notification_channel_id)))
    }

    @Test
    fun offlineLaunchOpensNoInternet() {
        setNetwork(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(NoInternet::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
