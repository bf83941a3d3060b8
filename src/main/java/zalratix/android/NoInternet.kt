/*
 * Fallback screen that MainActivity opens when it finds no network. retryConnection starts
 * MainActivity again, which repeats its connectivity check, and then finishes this screen.
 */
package zalratix.android

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

import kotlinx.android.synthetic.main.activity_no_internet.*

class NoInternet : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_internet)

        // Translated texts when the device language isn't English
        val loc = Locale.getDefault()

        // displayLanguage is named in the default locale's own language, so only an English
        // default yields exactly "English".
        if (loc.displayLanguage != "English") {
            button.setText(R.string.no_internet_btn)
            textView.setText(R.string.no_internet_text)
        }
    }

    fun retryConnection(view: View) {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
