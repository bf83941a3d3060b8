/*
 * Holds Wi-Fi connection details that GetConnectionInfo copies in; every field starts null.
 */
package zalratix.android.Wifi

public class ConnectionInfo {
    var SSID: String? = null
    var BSSID: String? = null
    var MacAddress: String? = null
    var IpAddress: String? = null
    var NetworkId: Int? = null
    var RSSI: Int? = null
    var Frequency: Int? = null
}
