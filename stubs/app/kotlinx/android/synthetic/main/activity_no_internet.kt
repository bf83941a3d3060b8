// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout
// activity_no_internet (that plugin does not load in kotlin-maven-plugin): one property per view id that the code uses.
package kotlinx.android.synthetic.main.activity_no_internet

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import zalratix.android.R

val Activity.button: Button get() = findViewById(R.id.button)
val Activity.textView: TextView get() = findViewById(R.id.textView)
