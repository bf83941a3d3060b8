// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout
// activity_geofence_settings (that plugin does not load in kotlin-maven-plugin): one property per view id that the code uses.
package kotlinx.android.synthetic.main.activity_geofence_settings

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import zalratix.android.R

/**
 * Each read calls findViewById afresh; the plugin's accessors cache each view per activity.
 */
val Activity.activationSwitch: Switch get() = findViewById(R.id.activationSwitch)
val Activity.mapButton: Button get() = findViewById(R.id.mapButton)
val Activity.cancelButtonMap: Button get() = findViewById(R.id.cancelButtonMap)
val Activity.saveButtonMap: Button get() = findViewById(R.id.saveButtonMap)
val Activity.useCurrentDeviceButton: Button get() = findViewById(R.id.useCurrentDeviceButton)
val Activity.privacyPolicyButton: Button get() = findViewById(R.id.privacyPolicyButton)
val Activity.radiusSlideValue: SeekBar get() = findViewById(R.id.radiusSlideValue)
val Activity.mapLayout: LinearLayout get() = findViewById(R.id.mapLayout)
val Activity.settingsLayout: LinearLayout get() = findViewById(R.id.settingsLayout)
val Activity.mainContainer: LinearLayout get() = findViewById(R.id.mainContainer)
val Activity.loadingSpinner: ProgressBar get() = findViewById(R.id.loadingSpinner)
val Activity.latitudeText: TextView get() = findViewById(R.id.latitudeText)
val Activity.latitudeVal: TextView get() = findViewById(R.id.latitudeVal)
val Activity.longitudeText: TextView get() = findViewById(R.id.longitudeText)
val Activity.longitudeVal: TextView get() = findViewById(R.id.longitudeVal)
val Activity.radiusText: TextView get() = findViewById(R.id.radiusText)
val Activity.radiusVal: TextView get() = findViewById(R.id.radiusVal)
