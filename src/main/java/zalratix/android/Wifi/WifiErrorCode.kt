/*
 * Numeric codes for WifiResponse.ErrorCode; setSuccess treats only None (0) as success.
 */
package zalratix.android.Wifi

enum class WifiErrorCode(val code: Int) {
    None(0x00),
    WifiIsDisabled(0x01),
    UnableToStartScan(0x02),    
    UnableToDisconnect(0x03),
    UnableToEnableNetwork(0x04),
    UnableToReconnect(0x05),
    NotConnected(0x06),
    UnableToRemoveNetwork(0x07),
    HasNoPermission(0x08),

    /**
     * 0x03e7 is 999; WifiBridge sets it whenever a Wifi call throws.
     */
    UnhandledException(0x03e7),

}
