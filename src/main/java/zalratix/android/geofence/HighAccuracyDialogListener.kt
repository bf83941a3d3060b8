/*
 * Its onClick is empty, so OK just dismisses the accuracy dialog.
 */
package zalratix.android.geofence

import android.content.DialogInterface

object HighAccuracyDialogListener : DialogInterface.OnClickListener { override fun onClick(di: DialogInterface?, i: Int) { } }
