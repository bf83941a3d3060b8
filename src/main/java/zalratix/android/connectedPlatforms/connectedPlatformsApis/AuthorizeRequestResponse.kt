/*
 * Gson model for the AppToApp authorize response, holding only a success flag.
 */
package zalratix.android.connectedPlatforms.connectedPlatformsApis

import com.google.gson.annotations.SerializedName

class AuthorizeRequestResponse(
    @SerializedName("success")
    var success: Boolean
)
