/*
 * Holds a user whose JSON "id" key fills id through Gson.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class User(
    @SerializedName("id") val id: Int
)
