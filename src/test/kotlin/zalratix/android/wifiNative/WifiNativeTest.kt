/*
 * Walks the WifiNative set-up screen through device set-up against a fake backend that also plays
 * the device. The page bridge opens the screen, the scan and the network callback are simulated,
 * and each step is advanced with the next button. Tests follow currentStep from searchForDevice
 * through wifiSelection and networkPassword to the success view, and check which configuration
 * reached the device. They also check that closing the screen midway stops requests to the path it
 * was repeating. successfulSsid and successfulPassword are top-level vars shared between tests, so
 * they are cleared before every test.
 */
package zalratix.android.wifiNative

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import zalratix.android.AppRun
import zalratix.android.AppRun.until
import zalratix.android.R
import zalratix.android.successfulPassword
import zalratix.android.successfulSsid
import zalratix.backend.Backend

@RunWith(RobolectricTestRunner::class)
class WifiNativeTest {
    private val backend = AppRun.backend()
    private val mainController = AppRun.launchMain()
    private val main = mainController.get()
    private val app = AppRun.context
    private val account = backend.addUser("Home")
    private val home = account.first.locations.values.single()
    private val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // These top-level values outlive a test; resetting them keeps the valve test's saved
        // network from steering later tests onto the previous-configuration path.
        successfulSsid = ""
        successfulPassword = ""
    }

    @After
    fun stop() = backend.stop()

    /**
     * Set by open(), so closeAndExpectQuiet can drive the screen's lifecycle.
     */
    private lateinit var setUp: ActivityController<WifiNative>

    /** The page's call, and the set-up screen it opens. */
    private fun open(deviceType: String): WifiNative {
        // account.second is the session id, passed to the bridge together with the location and
        // the device model.
        AppRun.bridge<WifiNativeWebInterface>(main, "wifiNativeBridge").triggerActivity(account.second, home.id, deviceType)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WifiNative::class.java.name, intent.component!!.className)
        setUp = Robolectric.buildActivity(WifiNative::class.java, intent).setup()
        return setUp.get()
    }

    /** Closes the set-up once a request to [path] was made; then no more go there and nothing is started. */
    private fun closeAndExpectQuiet(screen: WifiNative, path: String) {
        until { backend.requests.any { path in it } }
        setUp.pause().stop().destroy()
        // The count is taken right after destroy, so a request already under way is allowed for.
        // Two waits of 1.8 s each, with the main looper idled, must then add none.
        val count = backend.requests.count { path in it }
        repeat(2) { Thread.sleep(1800); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(count, backend.requests.count { path in it })
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    private fun next(screen: WifiNative) {
        val button = screen.findViewById<Button>(R.id.nativeWifiNextButton)
        // Steps enable and show the button only once they are ready, so the click waits for that.
        until { button.isEnabled && button.visibility == View.VISIBLE }
        button.performClick()
        until { true }
    }

    /** The system's part: the scan finds these access points, then the device's network comes up when asked for. */
    private fun scanAndJoin(screen: WifiNative, vararg ssids: String) {
        // Each access point gets a BSSID that is distinct by index and a signal that weakens down
        // the list: -50, -51 and so on.
        wifi.setScanResults(ssids.mapIndexed { i, ssid -> ShadowScanResult.newInstance(ssid, "0a:1b:2c:3d:4e:5$i", "[ESS]", -50 - i, 2437) })
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // The screen creates its network callback only after the scan has matched the device's
        // access point. Calling onAvailable then plays the system handing over that network.
        until { screen.networkCb != null }
        screen.networkCb!!.onAvailable(connectivity.activeNetwork!!)
    }

    private fun thermostatAtWifiSelection(): WifiNative {
        // The fake device holds its model, its access point name and the networks it can see.
        backend.device = Backend.Device("TH1123WF", "Thermostat-1A2B", listOf("HomeNet"))
        val screen = open("TH1123WF")
        next(screen)
        scanAndJoin(screen, "Thermostat-1A2B")
        until { screen.currentStep == "wifiSelection" && screen.findViewById<View>(R.id.customSSIDRadio) != null }
        return screen
    }

    private fun text(screen: WifiNative, id: Int) = screen.findViewById<TextView>(id)

    @Test
    fun aThermostatIsJoinedConfiguredConfirmedAndThePageTold() {
        // The blank name in the device's network list is dropped, so the list below shows two
        // entries with HomeNet first.
        backend.device = Backend.Device("TH1123WF", "Thermostat-1A2B", listOf("HomeNet", "", "Neighbour"))
        val screen = open("TH1123WF")
        assertEquals(View.VISIBLE, screen.findViewById<ImageView>(R.id.deviceImage).visibility)
        until { screen.tokenIsInitialized() }
        // Opening the screen creates one association for this location, and its token must later
        // reach the device.
        val association = backend.associations.values.single()
        assertEquals(home.id, association.locationId)

        next(screen)
        assertEquals("searchForDevice", screen.currentStep)
        // The neighbour's access point is ignored; the device is found by its own name.
        scanAndJoin(screen, "Neighbour", "Thermostat-1A2B")
        until { screen.currentStep == "wifiSelection" }
        assertEquals("TH1123WF", screen.deviceConfig.product.model.name)
        val list = screen.findViewById<RecyclerView>(R.id.networkListView)
        until { list.adapter?.itemCount == 2 }
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).findViewById<TextView>(R.id.networkSsid).performClick()
        assertEquals("HomeNet", screen.selectedSsid)

        next(screen)
        until { screen.currentStep == "networkPassword" && screen.findViewById<EditText>(R.id.password) != null }
        assertEquals("HomeNet", text(screen, R.id.currentSSID).text.toString())
        screen.findViewById<EditText>(R.id.password).setText("s3cret pass")
        next(screen)

        // After the password step the configuration is sent. The device's station SSID, password
        // and token must match what was chosen and the association.
        until(20) { screen.findViewById<View>(R.id.successDiv)?.visibility == View.VISIBLE }
        assertEquals("HomeNet", backend.device!!.stationSsid)
        assertEquals("s3cret pass", backend.device!!.password)
        assertEquals(association.token, backend.device!!.token)
        assertEquals(screen.getString(R.string.buttonInstallAnother), text(screen, R.id.nativeWifiCancelButton).text.toString())

        // From the success view, next returns to MainActivity marked fromWifi. Delivering that
        // intent makes the page run onWifiInstallationDone.
        next(screen)
        val back = shadowOf(screen).nextStartedActivity
        assertEquals(zalratix.android.MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("fromWifi", false))
        assertTrue(screen.isFinishing)
        mainController.newIntent(back)
        assertEquals("onWifiInstallationDone();", AppRun.lastScript(main))
    }

    @Test
    fun aValveHasTwoStepsIsFoundByItsOwnAccessPointAndTakesThePreviousConfiguration() {
        backend.device = Backend.Device("VA4220WF", "Valve-9F00", listOf("HomeNet"))
        val screen = open("VA4220WF")
        assertEquals(View.VISIBLE, screen.findViewById<ImageView>(R.id.deviceImageValve1).visibility)
        next(screen)
        // The valve shows a second instruction image before the search, which is counted in
        // configDeviceStep.
        assertEquals(2, screen.configDeviceStep)
        assertEquals(View.VISIBLE, screen.findViewById<ImageView>(R.id.deviceImageValve2).visibility)

        // With a previous successful network set, finding the valve offers it in a dialog.
        // Accepting sends it without the selection and password steps.
        successfulSsid = "HomeNet"
        successfulPassword = "pw-1"
        next(screen)
        scanAndJoin(screen, "Neighbour", "Valve-9F00")
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until(20) { screen.findViewById<View>(R.id.successDiv)?.visibility == View.VISIBLE }
        assertEquals("wifiSetPreviousConfig", screen.currentStep)
        assertEquals("VA4220WF", screen.deviceConfig.product.model.name)
        assertEquals("HomeNet", backend.device!!.stationSsid)
        assertEquals("pw-1", backend.device!!.password)
    }

    @Test
    fun aCustomNetworkNeedsAName() {
        val screen = thermostatAtWifiSelection()
        screen.findViewById<android.widget.RadioButton>(R.id.customSSIDRadio).isChecked = true
        // Choosing the custom network with an empty name keeps next disabled. Typing a name
        // selects it and enables next.
        assertTrue(!screen.findViewById<Button>(R.id.nativeWifiNextButton).isEnabled)
        screen.findViewById<EditText>(R.id.customSSID).setText("Hidden Net")
        assertEquals("Hidden Net", screen.selectedSsid)
        assertTrue(screen.findViewById<Button>(R.id.nativeWifiNextButton).isEnabled)
    }

    @Test
    fun cancelEndsTheDevicesSetUpModeAndStartsAgainOnceTheCloudAnswers() {
        val screen = thermostatAtWifiSelection()

        // Cancel moves to reconnectToNetwork, takes the device out of its access-point mode and
        // pings the backend. It then starts a new set-up screen and finishes this one.
        screen.findViewById<Button>(R.id.nativeWifiCancelButton).performClick()
        assertEquals("reconnectToNetwork", screen.currentStep)
        until(10) { screen.isFinishing }
        assertTrue(!backend.device!!.apMode)
        assertTrue("GET /ping" in backend.requests)
        assertEquals(WifiNative::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun aStepReachedInTheBackgroundIsShown() {
        val screen = open("TH1123WF")
        until { screen.tokenIsInitialized() }
        // Pausing, stopping and saving state puts the screen in the background. selectStep must
        // still end up showing the search step.
        setUp.pause().stop().saveInstanceState(Bundle())
        screen.selectStep()
        until { screen.supportFragmentManager.findFragmentById(R.id.fragment_container) is SearchForDevice }
    }

    @Test
    fun closingTheSetUpStopsAskingTheDevice() {
        // No device answers, so the screen keeps asking for its configuration, and closing must
        // stop that.
        backend.device = null
        val screen = open("TH1123WF")
        next(screen)
        scanAndJoin(screen, "Thermostat-1A2B")
        closeAndExpectQuiet(screen, "get_config")
    }

    @Test
    fun closingTheSetUpStopsSendingTheConfiguration() {
        val screen = thermostatAtWifiSelection()
        screen.findViewById<android.widget.RadioButton>(R.id.customSSIDRadio).isChecked = true
        screen.findViewById<EditText>(R.id.customSSID).setText("HomeNet")
        next(screen)
        until { screen.findViewById<EditText>(R.id.password) != null }
        screen.findViewById<EditText>(R.id.password).setText("pw")
        // The associations are cleared before the send; closing must then stop any further
        // set_config requests.
        backend.associations.clear()
        next(screen)
        closeAndExpectQuiet(screen, "set_config")
    }

    @Test
    fun closingTheSetUpWhileReconnectingStartsNothing() {
        val screen = thermostatAtWifiSelection()
        // Closing during the reconnection must neither ping the backend nor start a new set-up
        // screen.
        screen.findViewById<Button>(R.id.nativeWifiCancelButton).performClick()
        closeAndExpectQuiet(screen, "end_config")
        assertTrue("GET /ping" !in backend.requests)
    }

    @Test
    fun theFailureStepOffersRetryAndFinish() {
        val screen = open("TH1123WF")
        next(screen)
        val search = screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as SearchForDevice
        // The failure is forced through the search fragment's callback. The failed step turns the
        // buttons into retry and finish, and finish goes back marked fromWifi.
        search.onConnectionFailure()
        until { screen.supportFragmentManager.findFragmentById(R.id.fragment_container) is ConnectionFailed }
        assertEquals(screen.getString(R.string.buttonRetry), text(screen, R.id.nativeWifiCancelButton).text.toString())
        assertEquals(screen.getString(R.string.buttonFinish), text(screen, R.id.nativeWifiNextButton).text.toString())
        next(screen)
        assertTrue(shadowOf(screen).nextStartedActivity.getBooleanExtra("fromWifi", false))
    }

    @Test
    fun withLocationOffThePageGetsADialogInsteadOfTheSetUp() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val bridge = AppRun.bridge<WifiNativeWebInterface>(main, "wifiNativeBridge")
        // With GPS off, the bridge call, made from another thread as the page makes it, shows the
        // location dialog on the main page and starts nothing.
        Thread { bridge.triggerActivity(account.second, home.id, "TH1123WF") }.apply { start(); join() }
        until { ShadowDialog.getLatestDialog() != null }
        assertNull(shadowOf(main).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(main.getString(R.string.wifi_localisation_required_text), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
