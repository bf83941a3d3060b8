package zalratix.android

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import zalratix.backend.Backend
import kotlin.system.exitProcess

/**
 * The app's start here: Robolectric is the host. It starts the stand-in backend (stubs/server) and points the app's
 * servers at it, plays the device's part (a Wi-Fi network is up), launches the launcher activity that the manifest
 * names, and prints what it shows: the URL its WebView loads and the JavaScript bridges it registered.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        serverHost = Backend().start().host
        println("Servers: $serverHost")
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Launched ${launcher.name}")

        val webView = activity.findViewById<WebView>(R.id.webView)
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        val field = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces").apply { isAccessible = true }
        (field.get(shadowOf(webView)) as Map<*, *>).toSortedMap(compareBy { it.toString() }).forEach { (name, bridge) ->
            println("JavaScript bridge: $name -> ${bridge!!::class.java.name}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
