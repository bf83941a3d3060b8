package zalratix.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import zalratix.backend.Backend

/** What the tests share: the device's network, the backend, MainActivity's launch and its page's bridges. */
object AppRun {
    val context: Application get() = RuntimeEnvironment.getApplication()

    /** Sets the device's network: a transport such as NetworkCapabilities.TRANSPORT_WIFI, or none. */
    fun network(transport: Int?) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (transport != null) shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A new backend, with the app's servers pointed at it. */
    fun backend(): Backend = Backend().start().also { serverHost = it.host }

    fun launchMain(): ActivityController<MainActivity> {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    /** The object that MainActivity registered on its WebView under this name, as the page reaches it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> bridge(activity: MainActivity, name: String): T = shadowOf(webView(activity)).getJavascriptInterface(name) as T

    /** The JavaScript that the app ran in the page last. */
    fun lastScript(activity: MainActivity): String? = shadowOf(webView(activity)).lastEvaluatedJavascript

    /** Runs the main looper until the condition holds (answers from the backend arrive on other threads). */
    fun until(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met in $seconds s")
    }
}
