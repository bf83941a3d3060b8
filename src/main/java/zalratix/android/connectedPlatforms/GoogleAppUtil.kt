/*
 * Checks whether the package named by GOOGLE_APP_ID is installed: a successful getPackageInfo
 * gives true, and NameNotFoundException gives false.
 */
package zalratix.android.connectedPlatforms

import android.content.Context
import android.content.pm.PackageManager

object GoogleAppUtil {
    @JvmStatic
    fun doesHaveGoogleApp(context: Context): Boolean {
        return try {
            null != context.packageManager.getPackageInfo(GOOGLE_APP_ID, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private const val GOOGLE_APP_ID = "com.google.android.apps.chromecast.app"
}
