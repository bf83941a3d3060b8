/*
 * Wraps a device id read from the JSON key user_mobile_device$id.
 */
package zalratix.android.geofence.Objects

import com.google.gson.annotations.SerializedName

class SerializedMobileDeviceId(
    @SerializedName("user_mobile_device\$id") val id: Int
)
