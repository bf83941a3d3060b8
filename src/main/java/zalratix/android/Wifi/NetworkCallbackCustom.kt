/*
 * Receives the result of a network request from Wifi. A granted network binds the whole process to
 * it, and a failed request sets done.
 */
package zalratix.android.Wifi

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

public class NetworkCallbackCustom(private val connManager: ConnectivityManager, wifiInstance: Wifi) : ConnectivityManager.NetworkCallback() {
    var wifi: Wifi = wifiInstance
    /**
     * Volatile because connectQ polls this flag in a sleep loop while the callback thread sets it.
     */
    @Volatile var done: Boolean = false

    // The network was not found or the user declined it
    override fun onUnavailable() {
        done = true
    }

    override fun onAvailable(network: Network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setWifiInstanceBoundToNetwork(true)
            connManager.bindProcessToNetwork(network)
        }
    }

    fun setWifiInstanceBoundToNetwork(value: Boolean) {
        wifi.connectedToBoundNetwork = value;
    }
}
