/*
 * Carries a server error code and its data payload, parsed by Gson.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class ErrorObject(
    @SerializedName("code") val code: String,
    @SerializedName("data") val data: ErrorDataObject
){
    /**
     * Joins code and locale with a hyphen, so code "E1" and locale "en" give "E1-en".
     */
    fun getErrorMessage(locale : String) : String {
        return "$code-$locale"
    }
}
