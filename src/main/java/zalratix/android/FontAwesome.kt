/*
 * Builds a Typeface from a bundled font asset, reading the file anew on every call.
 */
package zalratix.android

import android.content.Context
import android.graphics.Typeface

class FontAwesome {
    companion object {
        @JvmStatic fun getTypeface(context: Context): Typeface? {
            return Typeface.createFromAsset(context.assets, "fonts/fa-regular-400.ttf")
        }
    }
}
