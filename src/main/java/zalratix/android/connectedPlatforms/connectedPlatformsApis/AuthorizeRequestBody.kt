package zalratix.android.connectedPlatforms.connectedPlatformsApis

import com.google.gson.annotations.SerializedName

/**
 * Request body for AppToApp/authorize: what the Alexa app sent back with the user.
 */
class AuthorizeRequestBody(
    @SerializedName("code")
    var code: String?,
    @SerializedName("scope")
    var scope: String?,
    @SerializedName("state")
    var state: String?
)
