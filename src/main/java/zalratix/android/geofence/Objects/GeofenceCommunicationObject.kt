/*
 * Gson payload with user, account, the "iat" string, an access token and an error; only
 * accessToken and error can be reassigned.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class GeofenceCommunicationObject(
    @SerializedName("user") val user: User,
    @SerializedName("account") val account: Account,
    @SerializedName("iat") val iat: String,
    @SerializedName("access_token") var accessToken: String,
    @SerializedName("error") var error: ErrorObject
)
