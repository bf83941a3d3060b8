/*
 * Logs a deletion error: prints the stack trace, then logs its text under GEO_ERROR, showing
 * nothing.
 */
package zalratix.android.geofence

import android.util.Log
import io.reactivex.functions.Consumer

object DeleteMobileDeviceErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        (e.toString()).also { error ->
            e.printStackTrace()
            Log.e("GEO_ERROR", "$error - ${Unit}")
        }
    }
}
