/*
 * Collects one batch of Wi-Fi scan results. Constructing the receiver registers it on wifi.ctx for
 * scan-results broadcasts. The first broadcast builds one WifiNetwork per SSID, passes the list to
 * the callback, and then unregisters the receiver.
 */
package zalratix.android.Wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

class WifiReceiver(wifi: Wifi, onReceiveCallback: (response: List<WifiNetwork>) -> Unit) : BroadcastReceiver() {
    var OnReceiveCallback: (response: List<WifiNetwork>) -> Unit

    var wifi: Wifi

    init {
        OnReceiveCallback = onReceiveCallback
        this.wifi = wifi

        this.wifi.ctx.registerReceiver(this, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val connectionInfo = this.wifi.manager.getConnectionInfo()
        // The connection's SSID comes in quotes, the scanned ones without
        val connectedSSID = connectionInfo.getSSID().removeSurrounding("\"")
        val results = this.wifi.manager.getScanResults()

        // Group the scan results by SSID
        var stored_networks: MutableMap<String, MutableList<ScanResult>> = mutableMapOf<String, MutableList<ScanResult>>();
        // mutableMapOf keeps insertion order, so networks come out in the order their SSID first
        // appears in the scan results.
        for(obj in results) {
            var key = obj.SSID;
            if(!stored_networks.containsKey(key))
                stored_networks.put(key, mutableListOf<ScanResult>());
            var arr = stored_networks.get(key);
            arr!!.add(obj);
        }

        var response: MutableList<WifiNetwork> = mutableListOf<WifiNetwork>()

        
        for((key, value) in stored_networks) {

            var data: WifiNetwork = WifiNetwork();
            data.Active = (key == connectedSSID); 
            // Capabilities and Frequency come from the first result in each group, while Level is
            // the strongest one: two results for the same SSID at -70 and -50 give a Level of -50.
            data.Capabilities = value.first().capabilities;
            data.Frequency = value.first().frequency;
            data.Level = value.maxByOrNull { it -> it.level }?.level;

            data.SSID = value.first().SSID;

            response.add(data);
        }

        OnReceiveCallback(response)

        // Unregistering after the callback means each receiver reports only once; another scan
        // needs a new WifiReceiver.
        this.wifi.ctx.unregisterReceiver(this)
    }
}
