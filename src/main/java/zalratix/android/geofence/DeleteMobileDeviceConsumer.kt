/*
 * Applies the server's reply to a device deletion to the settings screen. An error with code
 * USRSESSEXP passes the action name and device to settings.connect. Any other error, or a reply
 * that is neither an error nor a success, shows the removal-failed toast. On success the device
 * leaves the list and the selection. If it was this phone, the stored geofence is removed and the
 * service is started or stopped. The list and button are then refreshed.
 */
package zalratix.android.geofence

import android.widget.Button
import io.reactivex.functions.Consumer
import zalratix.android.R
import zalratix.android.errorToast
import zalratix.android.successToast
import zalratix.android.geofence.Objects.MobileDevice
import zalratix.android.geofence.Objects.SimpleResponse

class DeleteMobileDeviceConsumer(
    private val settings: GeofenceSettings,
    private val device: MobileDevice,
    private val forReplacement: Boolean
) : Consumer<SimpleResponse> {
    override fun accept(response: SimpleResponse) {
        if (response.error != null) {
            when (response.error!!.code) {
                "USRSESSEXP" -> {
                    // An expired session is not reported as a failure; the deletion is handed to
                    // connect again.
                    settings.connect("deleteMobileDevice", device)
                }
                else -> errorToast(settings, settings.getString(R.string.error_remove_mobile_device))
            }
        }
        else if (response.success) {
            successToast(settings, settings.getString(R.string.success_remove_mobile_device))

            // Matches by id, so every entry with this device's id is removed, duplicates included.
            settings.mobileDeviceList.removeAll { it.id == device.id }
            // Read before mobileDevice may be set to null below: true only when the deleted device
            // is this phone.
            val currentDevice = device.id == settings.mobileDevice?.id && settings.mobileDevice!!.isCurrentDevice

            // Must run after currentDevice is read above, because that check needs mobileDevice
            // before it is cleared.
            if (device.id == settings.mobileDevice?.id) {
                settings.mobileDevice = null
            }

            if (currentDevice) {
                if (settings.hasGeofenceObject()) {
                    settings.removeGeofenceFromDeviceStorage(settings.geofenceObject)
                }

                settings.startOrStopGeofencingService()
            }

            settings.viewAdapter.notifyDataSetChanged()

            // With the selection cleared, the button goes back to its plain label instead of the
            // replace label.
            settings.findViewById<Button>(R.id.useCurrentDeviceButton).text = settings.getString(R.string.deviceButton)

            // setCurrentDevice runs only after the old device has been fully removed from the list
            // and the selection.
            if (forReplacement) settings.setCurrentDevice()
        }
        else {
            errorToast(settings, settings.getString(R.string.error_remove_mobile_device))
        }
    }
}
