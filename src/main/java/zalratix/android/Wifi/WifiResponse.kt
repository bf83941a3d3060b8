/*
 * Result object that every bridge call serializes to JSON. Each instance gets a random UUID as its
 * Id, and setSuccess sets Success to true only when ErrorCode is None (0).
 */
package zalratix.android.Wifi

import java.util.UUID

class WifiResponse {
    public var Success: Boolean = true;
    public var Id: String = UUID.randomUUID().toString()
    public var ErrorCode: Int? = WifiErrorCode.None.code
    public var errorMessage: String = ""
    public var Data: ConnectionInfo? = null;
    public var DataDhcp: DhcpInfo? = null;

    fun setSuccess() {
        this.Success = this.ErrorCode == WifiErrorCode.None.code;
    }
}
