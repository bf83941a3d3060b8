/*
 * Drives the feedback screen under Robolectric. A send with only the subject filled must show the
 * missing-fields toast, start nothing and keep the screen open. A send with both fields filled
 * must start a chooser wrapping a send-mail intent that carries the subject, the message and
 * exactly one recipient, and must then finish the screen.
 */
package zalratix.android.geofence

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import zalratix.android.R

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @Test
    fun aFilledFormOpensTheMailChooserAndAnEmptyFieldShowsTheToast() {
        // setup() takes the activity through create, start and resume, so the views exist and
        // clicks are handled as they would be on a device.
        val screen = Robolectric.buildActivity(Feedback::class.java).setup().get()
        screen.findViewById<EditText>(R.id.subject).setText("Geofence")
        screen.findViewById<Button>(R.id.buttonSend).performClick()
        assertEquals(screen.getString(R.string.fields_missing), ShadowToast.getTextOfLatestToast())
        // Nothing is started and the screen stays open, so the empty message stops the send before
        // any intent is built.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)

        screen.findViewById<EditText>(R.id.message).setText("It works at the cottage too.")
        screen.findViewById<Button>(R.id.buttonSend).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the mail intent in EXTRA_INTENT, and the one-argument
        // getParcelableExtra is deprecated on newer API levels, which is why the warning is
        // suppressed.
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Geofence", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("It works at the cottage too.", mail.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("feedback@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(screen.isFinishing)
    }
}
