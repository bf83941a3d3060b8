/*
 * Calls WifiBridge as the page would and reads its JSON answers (Success, ErrorCode, Data, Id)
 * against a shadow WifiManager. Each instance launches MainActivity and turns Wi-Fi on in init.
 * Answers that come later, such as scan results, reach the page as a wifi.invokeCallback script,
 * which the tests wait for with AppRun.until. Calls that block or post dialogs, connectQ and
 * gpsstatuscheck, are run on their own threads.
 */
package zalratix.android.Wifi

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import zalratix.android.AppRun

@RunWith(RobolectricTestRunner::class)
class WifiBridgeTest {
    private val main = AppRun.launchMain().get()
    private val bridge = AppRun.bridge<WifiBridge>(main, "wifiBridge")
    private val manager = AppRun.context.getSystemService(WifiManager::class.java)
    private val wifi = shadowOf(manager)

    init {
        manager.isWifiEnabled = true
    }

    @Test
    fun scanAnswersNowAndDeliversEachNetworkOnceAtItsStrongestLevelLater() {
        // Before any permission is granted, scan refuses with HasNoPermission instead of scanning.
        assertEquals(WifiErrorCode.HasNoPermission.code, JSONObject(bridge.scan()).getInt("ErrorCode"))

        // Granting ACCESS_FINE_LOCATION and then calling generatepermission sets MainActivity's
        // HasPermission flag, which scan depends on.
        shadowOf(AppRun.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(JSONObject(bridge.generatepermission()).getBoolean("Success"))
        assertTrue(main.HasPermission)
        // scan answers at once with Success and an Id. The networks come later, in the callback
        // script that carries that Id.
        val answer = JSONObject(bridge.scan())
        assertTrue(answer.getBoolean("Success"))
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HomeNet") })

        // HomeNet is seen twice, at -70 and at -55, and Neighbour once at -80. The expected result
        // lists HomeNet once at -55, the stronger level, and marks it Active because the
        // connection info's SSID is HomeNet.
        wifi.setScanResults(listOf(
            ShadowScanResult.newInstance("HomeNet", "0a:00:00:00:00:01", "[WPA2-PSK]", -70, 2412),
            ShadowScanResult.newInstance("Neighbour", "0a:00:00:00:00:02", "[ESS]", -80, 2437),
            ShadowScanResult.newInstance("HomeNet", "0a:00:00:00:00:03", "[WPA2-PSK]", -55, 5180)))
        AppRun.context.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        AppRun.until { AppRun.lastScript(main)?.startsWith("wifi.invokeCallback('${answer.getString("Id")}', ") == true }

        // Takes the array that follows the first ", " of the callback script. This assumes the Id
        // itself contains no ", ".
        val networks = JSONArray(AppRun.lastScript(main)!!.substringAfter(", ").removeSuffix(")"))
        val levels = (0 until networks.length()).map { networks.getJSONObject(it) }.associate { it.getString("SSID") to it.getInt("Level") }
        assertEquals(mapOf("HomeNet" to -55, "Neighbour" to -80), levels)
        val active = (0 until networks.length()).map { networks.getJSONObject(it) }.associate { it.getString("SSID") to it.getBoolean("Active") }
        assertEquals(mapOf("HomeNet" to true, "Neighbour" to false), active)
    }

    @Test
    fun connectDisconnectAndRemoveNetworkAnswerTheirResults() {
        // On Android 10 and later WifiManager.disconnect() refuses apps, so connect and disconnect report it.
        val connected = JSONObject(bridge.connect("HomeNet", -1))
        assertEquals(WifiErrorCode.UnableToDisconnect.code, connected.getInt("ErrorCode"))
        assertFalse(connected.getBoolean("Success"))
        // connect still adds a configuration, with the SSID in quotes as WifiConfiguration keeps
        // it, and its networkId is used to remove that network below.
        val added = manager.configuredNetworks.first { it.SSID == "\"HomeNet\"" }
        assertEquals(WifiErrorCode.UnableToDisconnect.code, JSONObject(bridge.disconnect()).getInt("ErrorCode"))

        assertTrue(JSONObject(bridge.removeNetwork(added.networkId)).getBoolean("Success"))
        assertTrue(JSONObject(bridge.disableConnectionManager()).getBoolean("Success"))

        // With Wi-Fi off, disconnect reports WifiIsDisabled instead of UnableToDisconnect, so the
        // enabled check comes before the attempt to disconnect.
        manager.isWifiEnabled = false
        val disabled = JSONObject(bridge.disconnect())
        assertFalse(disabled.getBoolean("Success"))
        assertEquals(WifiErrorCode.WifiIsDisabled.code, disabled.getInt("ErrorCode"))
    }

    @Test
    fun connectionAndDhcpInfoAreReadFromTheWifiManager() {
        // The gateway and DNS integers are expected to come back unchanged, as decimal strings
        // under DataDhcp.
        val dhcp = android.net.DhcpInfo().apply { gateway = 16885952; dns1 = 134744072 }
        wifi.setDhcpInfo(dhcp)
        val info = JSONObject(bridge.getConnectionInfo())
        assertTrue(info.getBoolean("Success"))
        assertEquals(manager.connectionInfo.ssid, info.getJSONObject("Data").getString("SSID"))
        // The bridge's IpAddress must match what Wifi.GetIPAddress computes for the same
        // connection.
        assertEquals(info.getJSONObject("Data").getString("IpAddress"), Wifi(main).GetIPAddress())
        val dhcpInfo = JSONObject(bridge.getDhcpInfo()).getJSONObject("DataDhcp")
        assertEquals("16885952", dhcpInfo.getString("Gateway"))
        assertEquals("134744072", dhcpInfo.getString("Dns1"))
    }

    @Test
    fun aNetworkRequestThatTheSystemCannotMeetEndsTheWait() {
        val connectivity = shadowOf(AppRun.context.getSystemService(ConnectivityManager::class.java))
        var answer: WifiResponse? = null
        // connectQ blocks until the network request ends, so it runs on its own thread. The test
        // waits until a NetworkCallbackCustom is registered and then fails it with onUnavailable,
        // which must end the wait with UnableToEnableNetwork. join is capped at 5 s, and if it
        // runs out, answer stays null and the assertion fails.
        val caller = Thread { answer = Wifi(main).connectQ("Thermostat-1A2B", -1) }.apply { start() }
        AppRun.until { connectivity.networkCallbacks.any { it is NetworkCallbackCustom } }
        connectivity.networkCallbacks.first { it is NetworkCallbackCustom }.onUnavailable()
        caller.join(5000)
        assertEquals(WifiErrorCode.UnableToEnableNetwork.code, answer?.ErrorCode)
    }

    @Test
    fun gpsStatusCheckAsksToTurnTheGpsOn() {
        // With the GPS provider off, gpsstatuscheck runs off the main thread and answers Success
        // right away. The dialog appears only after the main looper runs, and its positive button
        // opens the location source settings.
        shadowOf(AppRun.context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        var answer = ""
        Thread { answer = bridge.gpsstatuscheck() }.apply { start(); join() }
        assertTrue(JSONObject(answer).getBoolean("Success"))
        AppRun.until { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Your GPS need to be enabled"))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
