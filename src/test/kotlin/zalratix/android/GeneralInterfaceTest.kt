/*
 * Launches MainActivity and calls its generalAndroidBridge the way the page would, checking the
 * Android version, the app version and the device info JSON (name, model, manufacturer, version).
 */
package zalratix.android

import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneralInterfaceTest {
    @Test
    fun thePageReadsTheAndroidVersionTheDeviceAndTheAppVersion() {
        val activity = AppRun.launchMain().get()
        // The device name is set only after launch, so the bridge has to read Settings.Global when
        // it is called and not cache the name at start.
        Settings.Global.putString(activity.contentResolver, Settings.Global.DEVICE_NAME, "Kitchen phone")
        val bridge = AppRun.bridge<GeneralInterface>(activity, "generalAndroidBridge")

        // The integer version and the info's "version" string are both expected to be 35, so the
        // two answers must agree.
        assertEquals(35, bridge.getAndroidVersion())
        val info = JSONObject(bridge.getMobileDeviceInfo())
        assertEquals("Kitchen phone", info.getString("name"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"))
        assertEquals("35", info.getString("version"))
        assertEquals("2.7.4", bridge.getVersion())
    }
}
