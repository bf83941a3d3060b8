/*
 * Holds an account whose JSON "id" key fills id through Gson.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class Account(
    @SerializedName("id") val id: Int
)
