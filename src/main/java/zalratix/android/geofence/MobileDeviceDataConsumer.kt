package zalratix.android.geofence

import android.widget.Button
import io.reactivex.functions.Consumer
import zalratix.android.R
import zalratix.android.geofence.Objects.MobileDevice

/**
 * Stores the device list, marks the current device and checks the devices linked to the geofence.
 */
class MobileDeviceDataConsumer(
    private val settings: GeofenceSettings
) : Consumer<List<MobileDevice>> {
    override fun accept(response: List<MobileDevice>) {
        settings.mobileDeviceList = response.toMutableList()

        // Set current device.
        if (response.isNotEmpty()) {
            // The device registered with this phone's uuid is the current device; without one, the
            // first device stands for the account's phones.
            settings.uuidFromDevice = settings.sharedPreferences.getString("uuid", "")!!
            settings.mobileDevice = response.firstOrNull { it.uniqueId == settings.uuidFromDevice } ?: response.first()

            settings.findViewById<Button>(R.id.useCurrentDeviceButton).text =
                settings.getString(R.string.deviceButtonReplace)

            // isCurrentDevice is set only when the uniqueId equals the uuid stored in shared
            // preferences.
            if (settings.mobileDevice!!.uniqueId == settings.uuidFromDevice) {
                settings.mobileDevice!!.isCurrentDevice = true
            }
        }

        // Find devices linked to this geofence object and mark checked if linked.
        if (settings.hasGeofenceObject()) {
            // The linked devices are fetched separately. Their results are merged into
            // mobileDeviceList by id.
            settings.geofenceApi.getMobileDeviceListLinked(settings.geofenceObject!!.id)
                .subscribe ({ response ->
                    response.forEach { e1 ->
                        // Find index of object.
                        val index = settings.mobileDeviceList.indexOfFirst { e2 -> e2.id == e1.id }

                        // Linked devices missing from the list are skipped.
                        if (index != -1) {
                            settings.mobileDeviceList[index].checked = true
                        }
                    }

                    // Initialize recycler view.
                    settings.initRecyclerLayout()

                    // If geofence is disabled, remove from device storage.
                    if (settings.geofenceObject!!.enabled == 0) {
                        // A disabled geofence (enabled == 0) is removed from local storage.
                        settings.removeGeofenceFromDeviceStorage(settings.geofenceObject!!)
                    }

                    // With no device at all, this phone is not registered either.
                    if (settings.mobileDevice?.isCurrentDevice != true) {
                        settings.removeAllFromDeviceStorage()
                    }

                    // Start or stop geofencing service.
                    settings.startOrStopGeofencingService()
                },
                    MobileDeviceLoadErrorConsumer)
        }
        else {
            // Initialize recycler view.
            settings.initRecyclerLayout()
        }

        // This is called right after subscribing, not from the linked-device callback.
        settings.setLoading(false)
    }
}
