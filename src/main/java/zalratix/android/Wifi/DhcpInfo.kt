/*
 * Holds DHCP values that GetDhcpInfo fills as decimal strings of raw integers.
 */
package zalratix.android.Wifi

public class DhcpInfo {
    var Dns1: String? = null
    var Dns2: String? = null
    var Gateway: String? = null
    var IpAddress: String? = null
    var Netmask: String? = null
    var ServerAddress: String? = null
}
