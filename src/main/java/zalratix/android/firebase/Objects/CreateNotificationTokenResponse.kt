/*
 * Gson fills this from a JSON reply with an integer id and an error that may be null.
 */
package zalratix.android.firebase.Objects

import com.google.gson.annotations.SerializedName

import zalratix.android.geofence.Objects.ErrorObject

class CreateNotificationTokenResponse
(
    @SerializedName("id") val id: Int,
    @SerializedName("error") val error: ErrorObject?
)
