/*
 * RxJava error consumer that writes the stack trace, then logs the error text at error level with
 * the GEO_ERROR tag.
 */
package zalratix.android.geofence

import android.util.Log

object GeofenceSettingsEditGeofenceErrorHandler : io.reactivex.functions.Consumer<Throwable>
{
    override fun accept(e: Throwable?)
    {
        val msg = e!!.toString()
        e.printStackTrace()
        Log.e("GEO_ERROR", "$msg - ${Unit}")
    }
}
