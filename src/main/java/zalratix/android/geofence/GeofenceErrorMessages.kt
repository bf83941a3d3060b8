/*
 * Turns geofencing failures into readable text taken from string resources. The exception overload
 * unwraps an ApiException to its status code and hands it to the code overload. That overload maps
 * three known codes and gives the unknown-error string for any other.
 */
package zalratix.android.geofence

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes
import zalratix.android.R

/**
 * Geofence Error messages
 */
object GeofenceErrorMessages {

    /**
     * Returns the error string for a geofencing exception.
     */
    fun getErrorString(context: Context, e: Exception): String {
        // Any other exception gets the same unknown-error text as an unmapped code, so the two
        // cases read alike.
        return if (e is ApiException) {
            getErrorString(context, e.statusCode)
        } else {
            context.resources.getString(R.string.geofence_unknown_error)
        }
    }

    /**
     * Returns the error string for a geofencing error code.
     */
    fun getErrorString(context: Context, errorCode: Int): String {
        val mResources = context.resources
        // Any code outside these three branches, success included, falls through to the
        // unknown-error string.
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE ->
                mResources.getString(R.string.geofence_not_available)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES ->
                mResources.getString(R.string.geofence_too_many_geofences)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS ->
                mResources.getString(R.string.geofence_too_many_pending_intents)
            else -> mResources.getString(R.string.geofence_unknown_error)
        }
    }
}
