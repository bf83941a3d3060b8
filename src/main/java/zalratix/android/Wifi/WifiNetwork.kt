/*
 * One entry per SSID, built by WifiReceiver and serialized to JSON for the page.
 */
package zalratix.android.Wifi

class WifiNetwork {
    public var Active: Boolean? = null;
    public var Capabilities: String? = null;
    public var Frequency: Int? = null;
    public var Level: Int? = null;
    public var SSID: String? = null;
}
