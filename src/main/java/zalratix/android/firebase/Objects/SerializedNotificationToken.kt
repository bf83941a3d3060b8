package zalratix.android.firebase.Objects

import com.google.gson.annotations.SerializedName

/**
 * Request body for user/{id}/notificationToken, sent under the token key.
 */
class SerializedNotificationToken(
    @SerializedName("token") val token: String
)
