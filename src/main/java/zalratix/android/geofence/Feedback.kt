/*
 * Lets the user type a subject and a message, then hands them to an email app picked from a
 * chooser. onCreate applies the theme and wires the send and cancel buttons, and onStart sets up
 * the toolbar's up arrow. onSend checks both fields, picks the recipient from the default locale's
 * language, builds the send intent and closes the screen once the chooser starts.
 */
package zalratix.android.geofence

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import java.util.Locale

import zalratix.android.R

class Feedback : AppCompatActivity() {

    /**
     * Used for any locale whose language code is not en.
     */
    private val EMAIL_TO_FR   = "retours@company.example"
    private val EMAIL_TO_EN   = "feedback@company.example"
    /**
     * Read once when the activity is created, so onSend uses the locale from that moment.
     */
    val currentLocale = Locale.getDefault()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies to the layout inflated after it.
        setTheme(R.style.GeoTheme)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Update the navigation bar color
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<Button>(R.id.buttonSend).setOnClickListener { onSend() }
        findViewById<Button>(R.id.buttonCancel).setOnClickListener { onBackPressed() }
    }

    override fun onStart() {

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The up arrow acts like Back, just as Cancel does.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        if(supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow)
        }

        super.onStart()
    }

    private fun onSend() {
        // Whitespace-only text counts as blank; if either field is empty, a toast is shown and
        // nothing is sent.
        if(findViewById<EditText>(R.id.subject).text.isNullOrBlank() || findViewById<EditText>(R.id.message).text.isNullOrBlank() ){
            Toast.makeText(this, R.string.fields_missing, Toast.LENGTH_LONG).show()
            return
        }

        val email = Intent(Intent.ACTION_SEND).setData(Uri.parse("mailto"))
            .setType("message/rfc822")
            .putExtra(Intent.EXTRA_EMAIL,
                arrayOf(if (currentLocale.language == "en") EMAIL_TO_EN else EMAIL_TO_FR))
            .putExtra(Intent.EXTRA_SUBJECT, findViewById<EditText>(R.id.subject).text.toString())
            .putExtra(Intent.EXTRA_TEXT, findViewById<EditText>(R.id.message).text.toString())
        try{
            // finish runs only if startActivity did not throw, so a failure keeps the typed text
            // on screen.
            startActivity(Intent.createChooser(email, "Send mail")); finish()
        }catch (e: Exception){
            Toast.makeText(
                this,
                "Email send failure",
                Toast.LENGTH_LONG
            ).show()
        }

    }
}
