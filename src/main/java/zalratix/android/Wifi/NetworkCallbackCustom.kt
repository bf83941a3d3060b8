package zalratix.android.Wifi

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

public class NetworkCallbackCustom(private val connManager: ConnectivityManager, wifiInstance: Wifi) : ConnectivityManager.NetworkCallback() {
    var wifi: Wifi = wifiInstance
    var done: Boolean = false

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
