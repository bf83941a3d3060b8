// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated for layout activity_main
// (that plugin does not load in kotlin-maven-plugin): one property per view id that the code uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import zalratix.android.R

val Activity.webView: WebView get() = findViewById(R.id.webView)
