/*
 * Reply to the cloud association check, in which every field is an integer.
 */
package zalratix.android.wifiNative.wifiNativeApi

import com.google.gson.annotations.SerializedName

/**
 * Each ${'$'} template yields a literal dollar sign, so the JSON keys read as user$id, location$id
 * and device$id.
 */
class DeviceAssociationCheckResponse (
    @SerializedName("id") val id: Int,
    @SerializedName("user${'$'}id") val userId: Int,
    @SerializedName("location${'$'}id") val locationId: Int,
    @SerializedName("confirmed") val confirmed: Int,
    @SerializedName("expired") val expired: Int,
    @SerializedName("device${'$'}id") val deviceId : Int
)
