/*
 * Connects to, disconnects from, scans for and reads Wi-Fi networks, and reports each outcome in a
 * WifiResponse with an ErrorCode and, for caught exceptions, the message. Before Android Q,
 * connectBeforeQ saves an open network configuration and enables it. From Q on, connectQ files a
 * NetworkRequest for the SSID and waits for NetworkCallbackCustom to bind the process to it. Every
 * request replaces networkCb, and the callbacks report back through connectedToBoundNetwork and
 * the callback's done flag.
 */
package zalratix.android.Wifi

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import zalratix.android.MainActivity

/**
 * Scan, BuildAlertMessageNoGps and GeneratePermission cast ctx to MainActivity, so those calls
 * need that activity as the context.
 */
public class Wifi(context: Context) {
    var connectivityManager: ConnectivityManager
    val ctx = context
    val manager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Set by NetworkCallbackCustom.onAvailable on the callback thread and reset before each new
     * request; volatile so connectQ's polling loop sees the change.
     */
    @Volatile var connectedToBoundNetwork: Boolean = false
    /**
     * Callback of the latest request; each new request unregisters it first, so this instance
     * keeps at most one request registered.
     */
    var networkCb: NetworkCallbackCustom? = null
    var done: Boolean = false;

    init {
        connectivityManager = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only on API 23 to 28 is a plain Wi-Fi request filed at construction, so the process
        // binds to Wi-Fi as soon as one is available; from Q on, connectQ files its own request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val builder = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            networkCb = NetworkCallbackCustom(connectivityManager, this)
            connectivityManager.requestNetwork(builder.build(), networkCb as NetworkCallback)
        }
    }

    /**
     * Requests any Wi-Fi or cellular network, since several transport types in one request are
     * alternatives, and lets the new callback rebind the process to whichever is granted. Below M
     * it does nothing; the response never gets an error code.
     */
    fun disableConnectionManager(): WifiResponse {
        val res = WifiResponse()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val builder = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            // Cleared before the new request, so a waiter on connectedToBoundNetwork sees only the
            // new callback's result.
            done = false;
            connectedToBoundNetwork = false;
            // A request the system already ended (onUnavailable) is no longer registered
            try { networkCb?.let { connectivityManager.unregisterNetworkCallback(it) } } catch (e: IllegalArgumentException) {}
            networkCb = NetworkCallbackCustom(connectivityManager, this)
            connectivityManager.requestNetwork(builder.build(), networkCb as NetworkCallback)
        }
        return res;
    }

    /**
     * Saves an open network, with no key management, for ssid and switches to it; netId is not
     * read. For ssid MyNet the stored SSID is "MyNet" with the quote marks included.
     */
    fun connectBeforeQ(ssid: String, netId: Int): WifiResponse {
        val res = WifiResponse()
        try {
            if (manager.isWifiEnabled) {
                var selectedNetId: Int? = -1
                val wc = WifiConfiguration()
                wc.SSID = String.format("\"%s\"", ssid)
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                // addNetwork returns -1 on failure; the saved list is then searched for the same
                // quoted SSID, ignoring surrounding whitespace.
                selectedNetId = manager.addNetwork(wc)
                if (selectedNetId == -1) {
                    val configs = manager.configuredNetworks
                    // Yields the saved networkId, -1 when no entry matches, or null when the saved
                    // list is null; only -1 leads to the second addNetwork.
                    selectedNetId = if (configs != null) configs.firstOrNull { it.SSID.trim() == wc.SSID.trim() }?.networkId
                        ?: -1 else null
                }
                if (selectedNetId != null && selectedNetId == -1) {
                    selectedNetId = manager.addNetwork(wc)
                }

                if (selectedNetId == -1) {
                    res.ErrorCode = WifiErrorCode.UnhandledException.code
                } else {
                    // The steps run in order and stop at the first failure, each with its own
                    // code: disconnect, enable the chosen network with the others disabled, then
                    // reconnect.
                    val disc = manager.disconnect()
                    if (disc) {
                        val conn = manager.enableNetwork(selectedNetId!!, true)
                        if (conn) {
                            // Blocks the calling thread for 10 s between enabling and
                            // reconnecting.
                            SystemClock.sleep(10 * 1000)

                            val reconn = manager.reconnect();
                            if (!reconn) {
                                res.ErrorCode = WifiErrorCode.UnableToReconnect.code;
                            }
                        } else {
                            res.ErrorCode = WifiErrorCode.UnableToEnableNetwork.code
                        }
                    } else {
                        res.ErrorCode = WifiErrorCode.UnableToDisconnect.code
                    }
                }
            } else {
                // Wi-Fi being off is reported here as UnhandledException, not as WifiIsDisabled
                // like in the other methods.
                res.ErrorCode = WifiErrorCode.UnhandledException.code
            }
        } catch (e: Exception) {
            // e.message can be null, and null.toString() gives the text "null".
            res.errorMessage = e.message.toString()
            res.ErrorCode = WifiErrorCode.UnhandledException.code
        }
        return res
    }

    /**
     * Files a request for a Wi-Fi network matching ssid, which needs API 29 for
     * WifiNetworkSpecifier, and blocks until the process is bound to it or it is reported
     * unavailable; netId is not read.
     */
    fun connectQ(ssid: String, netId: Int): WifiResponse {
        val res = WifiResponse()
        // This is the Wifi field, not the callback's done polled below.
        if (!done) {
            val wns = WifiNetworkSpecifier.Builder().setSsid(ssid).build()
            val networkRequest: NetworkRequest =
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(wns).build()
            val cm: ConnectivityManager =
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A request the system already ended (onUnavailable) is no longer registered
            try { networkCb?.let { connectivityManager.unregisterNetworkCallback(it) } } catch (e: IllegalArgumentException) {}
            // The callback binds through cm, taken from ctx, while the request itself is filed on
            // connectivityManager.
            networkCb = NetworkCallbackCustom(cm, this);
            connectivityManager.requestNetwork(networkRequest, networkCb as NetworkCallback)
            // Wait until the callback has bound the process to the requested network, or the
            // network is not found or the user declines it
            do {
                // The loop sleeps at least once, so even a fast success takes 1 s, and only the
                // two flags end it.
                SystemClock.sleep(1000);
            } while (!connectedToBoundNetwork && !networkCb!!.done)
            if (!connectedToBoundNetwork) {
                res.ErrorCode = WifiErrorCode.UnableToEnableNetwork.code
            }
        }
        return res
    }

    fun Disconnect(): WifiResponse {
        val res = WifiResponse()
        try {
            if (manager.isWifiEnabled) {
                if (!manager.disconnect()) {
                    res.ErrorCode = WifiErrorCode.UnableToDisconnect.code
                }
            } else {
                res.ErrorCode = WifiErrorCode.WifiIsDisabled.code
            }
        } catch (e: Exception) {
            res.errorMessage = e.message.toString()
            res.ErrorCode = WifiErrorCode.UnhandledException.code
        }

        return res
    }

    /**
     * Reads manager.connectionInfo again for each field, so the values come from separate calls
     * and only the first is null-checked.
     */
    fun GetConnectionInfo(): WifiResponse {
        val res = WifiResponse()
        try {
            if (manager.isWifiEnabled) {
                val info = manager.connectionInfo
                if(info != null) {
                    res.Data = ConnectionInfo()
                    res.Data?.BSSID = manager.connectionInfo.bssid
                    res.Data?.Frequency = manager.connectionInfo.frequency
                    res.Data?.IpAddress = manager.connectionInfo.ipAddress.toString()
                    res.Data?.MacAddress = manager.connectionInfo.macAddress
                    res.Data?.NetworkId = manager.connectionInfo.networkId
                    res.Data?.RSSI = manager.connectionInfo.rssi
                    res.Data?.SSID = manager.connectionInfo.ssid
                } else {
                    res.ErrorCode = WifiErrorCode.NotConnected.code
                }
            } else {
                res.ErrorCode = WifiErrorCode.WifiIsDisabled.code
            }
        } catch (e: Exception) {
            res.errorMessage = e.message.toString()
            res.ErrorCode = WifiErrorCode.UnhandledException.code
        }
        return res
    }

    /**
     * Each DHCP field is a packed int printed as decimal text, the same way as ipAddress in
     * GetConnectionInfo.
     */
    fun GetDhcpInfo(): WifiResponse {
        val res = WifiResponse()
        try {
            if (manager.isWifiEnabled) {
                val info = manager.dhcpInfo
                if(info != null) {
                    res.DataDhcp = DhcpInfo()
                    res.DataDhcp?.Dns1 = manager.dhcpInfo.dns1.toString()
                    res.DataDhcp?.Dns2 = manager.dhcpInfo.dns2.toString()
                    res.DataDhcp?.Gateway = manager.dhcpInfo.gateway.toString()
                    res.DataDhcp?.IpAddress = manager.dhcpInfo.ipAddress.toString()
                    res.DataDhcp?.Netmask = manager.dhcpInfo.netmask.toString()
                    res.DataDhcp?.ServerAddress = manager.dhcpInfo.serverAddress.toString()
                } else {
                    res.ErrorCode = WifiErrorCode.NotConnected.code
                }
            } else {
                res.ErrorCode = WifiErrorCode.WifiIsDisabled.code
            }
        } catch (e: Exception) {
            res.errorMessage = e.message.toString()
            res.ErrorCode = WifiErrorCode.UnhandledException.code
        }
        return res
    }

    /**
     * Has no Wi-Fi check or catch, so any exception from the manager reaches the caller.
     */
    fun GetIPAddress(): String {
        return manager.connectionInfo.ipAddress.toString()
    }

    fun RemoveNetwork(netId: Int): WifiResponse {
        val res = WifiResponse()
        try {
            if (manager.isWifiEnabled) {
                if (!manager.removeNetwork(netId)) {
                    res.ErrorCode = WifiErrorCode.UnableToRemoveNetwork.code
                }
            } else {
                res.ErrorCode = WifiErrorCode.WifiIsDisabled.code
            }
        } catch (e: Exception) {
            res.errorMessage = e.message.toString()
            res.ErrorCode = WifiErrorCode.UnhandledException.code
        }
        return res
    }

    /**
     * Results go to onReceive through a WifiReceiver; the returned response only tells whether the
     * scan could start.
     */
    fun Scan(onReceive: (List<WifiNetwork>) -> Unit): WifiResponse {
        val res = WifiResponse()
        // This cast sits outside the try, so a ctx that is not MainActivity throws out of Scan
        // instead of giving an error code.
        val act = ctx as MainActivity
        var hasLocPerm: Boolean
        try {
            hasLocPerm = act.HasPermission;
            if (hasLocPerm) {
                if (manager.isWifiEnabled) {
                    // Built before startScan so it exists before results can arrive; the instance
                    // is not kept here.
                    WifiReceiver(this, onReceive)
                    val sc = manager.startScan()
                    if (!sc) {
                        res.ErrorCode = WifiErrorCode.UnableToStartScan.code
                    }
                } else {
                    res.ErrorCode = WifiErrorCode.WifiIsDisabled.code
                }
            } else {
                res.ErrorCode = WifiErrorCode.HasNoPermission.code
            }
        } catch (e: Exception) {
            res.errorMessage = e.message.toString()
            res.ErrorCode = WifiErrorCode.UnhandledException.code
        }
        return res
    }

    fun GPSStatusCheck() {
        val context = ContextWrapper(ctx)
        val locationManager: LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Checks only the GPS provider, not location as a whole.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Bridge calls come on the WebView's own thread; the dialog is shown on the main one.
            Handler(Looper.getMainLooper()).post { BuildAlertMessageNoGps() }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the user must pick one: Yes opens
     * location settings, No calls CancelEnableGPS.
     */
    fun BuildAlertMessageNoGps() {
        val act = ctx as MainActivity;
        val builder = AlertDialog.Builder(act)
        builder.setMessage("Your GPS need to be enabled to find the network nearby. Do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        EnableGPS();
                    }
                })
            .setNegativeButton("No",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        CancelEnableGPS();
                    }
                })
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    fun EnableGPS() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Reached from the dialog, where ctx was already cast to MainActivity, so the intent
        // starts from an Activity.
        ctx.startActivity(intent)
    }

    /**
     * Asks only while MainActivity's flag is false and stores askPermission's result in it; the
     * response carries no error code.
     */
    fun GeneratePermission(): WifiResponse {
        val act = ctx as MainActivity
        val res = WifiResponse();
        if (!act.HasPermission) {
            act.HasPermission = act.askPermission();
        }

        return res;
    }

    fun CancelEnableGPS() {

    }
}
