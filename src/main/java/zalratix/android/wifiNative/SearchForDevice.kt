/*
 * Finds the device's own Wi-Fi access point, connects the phone to it, and then reads the device
 * configuration to choose the next setup step. onStart either goes straight to the configuration
 * request when the phone is already on a matching network, or starts a scan through
 * getRequiredNetwork. scanSuccess picks a result whose SSID contains networkPrefix and connects
 * with connectBeforeQ (saved WifiConfiguration plus a state-change receiver) below Q, or with
 * connectQ (a network request handled by a callback on WifiNative) from Q on. Both paths end in
 * onConnectionToDevice, which stores the configuration on the host WifiNative and moves it on
 * through currentStep and setStep. Failed scans retry every 2 s and failed configuration reads
 * every 1.5 s until onDestroy cancels the timers, unregisters the receivers and disposes the
 * request.
 */
package zalratix.android.wifiNative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.Timer
import java.util.TimerTask

import zalratix.android.R
import zalratix.android.successfulSsid
import zalratix.android.wifiNative.wifiNativeApi.ConfigGetObject
import zalratix.android.wifiNative.wifiNativeApi.WifiNativeApi

class SearchForDevice: Fragment() {

    private lateinit var wifiManager: WifiManager
    /**
     * Wall-clock milliseconds taken in onStart when searching begins; scanSuccess measures from it
     * to decide when to show the not-finding hint.
     */
    private var timeEllapsedOnScanStart = (0).toLong()
    /**
     * Holds the time of the latest scan that found no matching network, not the time one was
     * found.
     */
    private var timeEllapsedOnNetworkFound = (0).toLong()
    /**
     * Each scan without a match creates a new Timer and one-shot task here, so onDestroy can
     * cancel only the one stored last.
     */
    private lateinit var scanTimerTask: TimerTask
    private lateinit var scanTimer: Timer
    /**
     * Only set after a configuration read fails, which is why onDestroy checks isInitialized
     * before cancelling.
     */
    lateinit var onGetConfigErrorTimerTask: TimerTask
    lateinit var onGetConfigErrorTimer: Timer
    /**
     * Subscription for the latest configuration read; each retry replaces it, and onDestroy
     * disposes the one held here.
     */
    private var configRequest: Disposable? = null
    private var scanRetry = 0
    /**
     * Chosen scan result; connectBeforeQ and connectQ dereference it with !!, so they must run
     * only after scanSuccess has set it.
     */
    private var wifiNetwork: ScanResult? = null
    /**
     * Substring searched for in scanned SSIDs; onStart may change it to "Valve" before the first
     * scan.
     */
    private var networkPrefix = "Thermostat"
    /**
     * Grows with every non-empty scan; new results are inserted at the front, so find sees the
     * newest batch before older ones.
     */
    private val wifiNetworks = mutableListOf<ScanResult>()
    lateinit var nativeActivity: WifiNative
    val wifiNativeApi = WifiNativeApi()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_for_device, container, false)
    }


    /**
     * Registered only by connectBeforeQ, just before the connection attempt starts.
     */
    private val wifiConnectionChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action: String? = intent?.getAction()
            // The sticky broadcast at registration and the steps before the connection are not
            // connected; the device is asked once the phone is on its network.
            if (action == WifiManager.NETWORK_STATE_CHANGED_ACTION &&
                intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)?.isConnected == true) {
                // Unregistering first means later connected broadcasts cannot start a second
                // configuration request.
                nativeActivity.unregisterReceiver(this)
                var network: Network? = null

                // Takes the first network that passes the check: from M on, any network with Wi-Fi
                // transport; before M, the one whose extraInfo equals foundSSID, which scanSuccess
                // set from the scan result.
                for (nw in nativeActivity.connectivityManager.allNetworks) {
                    val boolean =
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            nativeActivity.connectivityManager.getNetworkCapabilities(nw)
                                    .hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        } else {
                            nativeActivity.connectivityManager.getNetworkInfo(nw).extraInfo == nativeActivity.foundSSID
                        }

                    if (boolean) {
                        network = nw;

                        break;
                    }
                }

                // Binding the process makes its later sockets, including the configuration
                // request, use this network rather than whatever the system default is. If nothing
                // matched, no binding is done but the request below still runs.
                network?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        nativeActivity.connectivityManager.bindProcessToNetwork(it)
                    } else {
                        // Pre-M way to bind the process, with the legacy preference for Wi-Fi as
                        // well.
                        ConnectivityManager.setProcessDefaultNetwork(it)

                        @Suppress("DEPRECATION")
                        nativeActivity.connectivityManager.setNetworkPreference(
                            ConnectivityManager.TYPE_WIFI
                        )
                    }
                }

                onConnectionToDevice(activity as WifiNative)

            }
        }
    }
    /**
     * Returns the SSID of the current Wi-Fi connection as WifiManager reports it, or an empty
     * string when Wi-Fi is not connected or there is no connection info.
     */
    private fun getCurrentSsid(context: Context): String {
        var ssid = ""
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (networkInfo.isConnected) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectionInfo = wifiManager.connectionInfo
            if (connectionInfo != null && connectionInfo.ssid.isNotEmpty()) {
                ssid = connectionInfo.ssid
            }
        }

        return ssid
    }

    /**
     * Hands every scan-results broadcast to scanSuccess, which decides whether to unregister this
     * receiver.
     */
    private val wifiScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {

            // Aborting applies only to ordered broadcasts, so the call is guarded by this check.
            if(isOrderedBroadcast()) {
                abortBroadcast();
            }
            scanSuccess()

        }
    }
    /**
     * Works only with the platform's saved-configuration API used below Q. It reuses a saved entry
     * for the same SSID or adds one as an open network, then switches to it. If no network id can
     * be obtained, it falls back to a new scan.
     */
    private fun connectBeforeQ() {

        val wifiConfig = WifiConfiguration()
        // WifiConfiguration expects the SSID wrapped in double quotes.
        wifiConfig.SSID = "\"" + wifiNetwork!!.SSID + "\""
        // KeyMgmt.NONE describes a network without a password.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
//      add the same network configuration and enabling it.

        val netId =
            if (wifiManager.getConfiguredNetworks().size > 0) {
                // Quotes are trimmed on both sides, so a saved SSID such as "\"Thermostat_1\""
                // matches the scan result Thermostat_1.
                wifiManager.getConfiguredNetworks().find{it.SSID.trim('"') == wifiNetwork!!.SSID.trim(
                    '"')}?.networkId ?: -1
            } else {
                -1
            }

        // -1 means no saved entry matched; addNetwork also returns -1 when adding fails, and that
        // case is checked next.
        val updNetId = if ( netId == -1) {
            wifiManager.addNetwork(wifiConfig)
        } else {
            netId
        }

        if (updNetId != -1) {

            // The receiver is registered after the disconnect and before enableNetwork, so the
            // connected broadcast for the new network is caught. If disconnect returns false,
            // nothing further happens here.
            if (wifiManager.disconnect()) {

                val filter = IntentFilter()
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                activity?.registerReceiver(wifiConnectionChangeReceiver, filter)

                // Passing true disables the other configured networks, so reconnect goes to this
                // one.
                wifiManager.enableNetwork(updNetId, true)
                    wifiManager.reconnect()

            }

        } else {

            getRequiredNetwork();
        }
    }

    /**
     * Starts one scan pass; results arrive through wifiScanReceiver. Called from onStart, from
     * connectBeforeQ and from the retry timer, and it registers the receiver again each time.
     */
    fun getRequiredNetwork() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)

        activity?.registerReceiver(wifiScanReceiver, intentFilter)
        wifiManager.startScan()

    }

    private fun scanSuccess() {
        val scanResults = wifiManager.getScanResults();

        // Empty results leave the receiver registered and schedule no retry, so the search waits
        // for the next scan broadcast.
        if(scanResults.size > 0) {
            nativeActivity.unregisterReceiver(wifiScanReceiver)
            wifiNetworks.addAll(0, scanResults)

            // The first SSID containing the prefix wins, so with prefix "Valve" a result named
            // Valve_2 would be chosen.
            wifiNetwork = wifiNetworks.find{
                it.SSID.contains(networkPrefix)
            }

            wifiNetwork?.let {

                // foundSSID is stored only on this path, because the pre-M network lookup in
                // wifiConnectionChangeReceiver compares against it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){

                   nativeActivity.foundSSID = it.SSID
                    connectBeforeQ()

                } else {

                    connectQ()

                }
            } ?: run {
                // No match: the receiver is already unregistered, so the next scan comes only from
                // the timer below.
                scanRetry++

                timeEllapsedOnNetworkFound = System.currentTimeMillis()
                // With a scan start at 0 ms and a miss at 16000 ms the difference exceeds 15000,
                // so the hint becomes visible; it stays visible on later misses.
                if (timeEllapsedOnNetworkFound - timeEllapsedOnScanStart > 15000) {
                    // view is null once the fragment's view is gone, so the lookup is checked
                    // before use.
                    if (view?.findViewById<TextView>(R.id.notFindingDeviceText) != null) {
                        val notFindingDeviceText = view!!.findViewById<TextView>(R.id.notFindingDeviceText)
                        notFindingDeviceText.visibility = View.VISIBLE
                    }
                }

                scanTimer = Timer()
                scanTimerTask = object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's own thread, 2000 ms after the miss.
                        this@SearchForDevice.getRequiredNetwork()
                    }
                }
                scanTimer.schedule(scanTimerTask, 2000)

            }
        }

    }

    /**
     * Asks the system for a Wi-Fi network whose BSSID matches the chosen scan result.
     * NetworkCallbackCustom receives this fragment, and the outcome is handled in that callback
     * rather than here.
     */
    fun connectQ() {

        val specifier = WifiNetworkSpecifier.Builder()
            .setBssid(MacAddress.fromString(wifiNetwork!!.BSSID))
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .setNetworkSpecifier(specifier)
            .build()

        val connectivityManager = nativeActivity.connectivityManager
        // Kept on the host activity so it can be reached outside this method.
        nativeActivity.networkCb = WifiNative.NetworkCallbackCustom(this, connectivityManager)

        nativeActivity.connectivityManager.requestNetwork(
            request,
            nativeActivity.networkCb as ConnectivityManager.NetworkCallback
        )
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which happens when it already unregistered itself or was never registered; those exceptions
     * are ignored.
     */
    override fun onDestroy() {
        try {
            nativeActivity.unregisterReceiver(wifiScanReceiver)
        } catch (e: IllegalArgumentException) {

        }
        try {
            nativeActivity.unregisterReceiver(wifiConnectionChangeReceiver)
        } catch (e: IllegalArgumentException) {
        }
        // Both timers are lateinit and exist only after a failed scan match or a failed
        // configuration read.
        if (this::scanTimer.isInitialized) scanTimer.cancel()
        if (this::onGetConfigErrorTimer.isInitialized) onGetConfigErrorTimer.cancel()
        configRequest?.dispose()
        super.onDestroy()
    }
    /**
     * The host must be a WifiNative, since the cast happens here. If the current SSID already
     * contains "Thermostat" or "Valve", the scan is skipped, the configuration is read at once and
     * manualConnection is set; otherwise the flow is put at step 1 and the search starts.
     */
    override fun onStart() {
        super.onStart()
        nativeActivity = activity as WifiNative
        val currentSsid = getCurrentSsid(nativeActivity)

        // contains also matches the quoted form, so "\"Valve_A\"" counts as already connected.
        if(!(currentSsid.contains("Thermostat") || currentSsid.contains("Valve"))) {
            nativeActivity.configDeviceStep = 1
        // deviceType "valve" selects "Valve"; otherwise the prefix stays "Thermostat" unless type
        // equals "", which also selects "Valve".
        if (nativeActivity.deviceType == "valve") {
            networkPrefix = "Valve"
        } else {
            if (nativeActivity.type == "") {
                networkPrefix = "Valve"
            }
        }
        // Below Q a Wi-Fi-only request is filed with a plain NetworkCallback, whose methods do
        // nothing by default; the callback is kept on the host activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            val networkRequestBuilder = NetworkRequest.Builder()
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            networkRequestBuilder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            nativeActivity.networkCbBeforeQ = ConnectivityManager.NetworkCallback()

            nativeActivity.connectivityManager.requestNetwork(
                networkRequestBuilder.build(),
                nativeActivity.networkCbBeforeQ as ConnectivityManager.NetworkCallback
            )
        }

        wifiManager = nativeActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Start point for the 15000 ms hint check in scanSuccess.
        timeEllapsedOnScanStart = System.currentTimeMillis()
        getRequiredNetwork()
        } else {
            onConnectionToDevice(nativeActivity)
            nativeActivity.manualConnection = true
        }
    }

    /**
     * Shows a dialog whose single button opens the system Wi-Fi settings screen.
     */
    fun onConnectionNotAvailable(activity: WifiNative) {
        AlertDialog.Builder(activity, R.style.dialogTheme)
            .setTitle(getString(R.string.device_automatic_connection_failure_title))
            .setMessage(getString(R.string.device_automatic_connection_failure_text))
            .setPositiveButton(
                getText(R.string.device_automatic_connection_failure_button),
                object : DialogInterface.OnClickListener
                {
                    override fun onClick(di: DialogInterface, i: Int) {

                        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }
            )
            .setIcon(android.R.drawable.ic_dialog_info).show()

    }

    /**
     * Reads the configuration through wifiNativeApi and stores it on the host. On success a dialog
     * or selectStep decides the next step. On error the read is retried after 1500 ms, again and
     * again, until it succeeds or onDestroy cancels the timer.
     */
    fun onConnectionToDevice(activity: WifiNative) {

        configRequest = wifiNativeApi.getConfig()
            .subscribe(
                object : Consumer<ConfigGetObject> {
                    override fun accept(result: ConfigGetObject) {

                        val model = result.product.model.name

                        activity.deviceConfig = result

                        // The first branch is taken when the model name is not "" or the device's
                        // station SSID is ""; otherwise the device is reported as already
                        // configured with that SSID.
                        if(
                            (model != "" &&
                                    model != "" &&
                                    model != "" &&
                                    model != "" &&
                                    model != "") ||
                                    result.wifi.config.station.ssid == ""
                        ) {

                            // successfulSsid comes from the zalratix.android package. When it is
                            // set, the negative button continues with selectStep and the positive
                            // button applies the previous configuration.
                            if(successfulSsid != "") {
                                AlertDialog.Builder(activity, R.style.dialogTheme)
                                    .setTitle(getString(R.string.previous_configuration_title))
                                    .setMessage(
                                        getString(R.string.previous_configuration_text) + " " +
                                                successfulSsid + "."
                                    )
                                    .setNegativeButton(
                                        getText(R.string.previous_configuration_positive_button),
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(di: DialogInterface, i: Int) {
                                                activity.selectStep()
                                            }
                                        }
                                    )
                                    .setPositiveButton(
                                        getText(R.string.previous_configuration_negative_button),
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(di: DialogInterface, i: Int) {
                                                setPreviousConfig(activity)
                                            }
                                        }
                                    )
                                    .setIcon(android.R.drawable.ic_dialog_info).show()
                            } else {
                                activity.selectStep()
                            }
                        } else {


                            // The message includes the station SSID the device reported. The
                            // negative button continues with selectStep and the positive button
                            // runs setConfig.
                            AlertDialog.Builder(activity, R.style.dialogTheme)
                                .setTitle(getString(R.string.device_already_configured_title))
                                .setMessage(
                                    getString(R.string.device_already_configured_text) + " " +
                                    result.wifi.config.station.ssid + "."
                                )
                                .setNegativeButton(
                                    getText(R.string.device_already_configured_positive_button),
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            activity.selectStep()                                        }
                                    }
                                )
                                .setPositiveButton(
                                    getText(R.string.device_already_configured_negative_button),
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            setConfig(activity)
                                        }
                                    }
                                )
                                .setIcon(android.R.drawable.ic_dialog_info).show()
                        }
                    }

                },
                object: Consumer<Throwable> {
                    override fun accept(e: Throwable) {

                        // Stored in fields so onDestroy can cancel the pending retry; the task
                        // runs on the timer's thread.
                        onGetConfigErrorTimer = Timer()
                        onGetConfigErrorTimerTask = object : TimerTask() {
                            override fun run() {

                                onConnectionToDevice(activity)

                            }
                        }
                        onGetConfigErrorTimer.schedule(onGetConfigErrorTimerTask, 1500)
                    }
                }
            )
    }

    /**
     * Moves the host to the "connectionFailed" step through setStep.
     */
    fun onConnectionFailure() {

            nativeActivity.currentStep = "connectionFailed"
            nativeActivity.setStep()

    }

    /**
     * Steps are named by strings that WifiNative.setStep acts on; this one selects
     * "wifiSetConfigOnlyToken".
     */
    internal fun setConfig(activity: WifiNative) {

        activity.currentStep = "wifiSetConfigOnlyToken"
        activity.setStep()
    }

    /**
     * Selects the "wifiSetPreviousConfig" step, chosen from the previous-configuration dialog.
     */
    internal fun setPreviousConfig(activity: WifiNative) {

        activity.currentStep = "wifiSetPreviousConfig"
        activity.setStep()
    }

}
