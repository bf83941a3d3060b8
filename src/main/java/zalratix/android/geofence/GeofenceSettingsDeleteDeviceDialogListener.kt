/*
 * A click listener that does nothing, so pressing the button just closes the dialog.
 */
package zalratix.android.geofence

import android.content.DialogInterface

object GeofenceSettingsDeleteDeviceDialogListener : DialogInterface.OnClickListener { override fun onClick(di: DialogInterface?, i: Int) { } }
