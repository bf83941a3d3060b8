/*
 * Location parsed by Gson, with a name and a mode string.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class LocationObject(
    @SerializedName("name") val name: String,
    @SerializedName("mode") val mode: String
)
