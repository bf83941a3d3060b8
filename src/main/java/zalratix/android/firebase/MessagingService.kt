/*
 * Shows each incoming Firebase message as a local notification on the app's notification channel.
 * The message title and body are used, and the body also appears as expanded big text.
 */
package zalratix.android.firebase

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import zalratix.android.R

class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val builder = NotificationCompat.Builder(this, getString(R.string.firebase_notification_channel_id))
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(message.notification?.title)
            .setContentText(message.notification?.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.notification?.body))
        with(NotificationManagerCompat.from(this)) {
            // notificationId is an int identifying each notification
            notify(createUniqueID(), builder.build())
        }
    }

    // Return a number based on the time in milliseconds.
    private fun createUniqueID(): Int {
        // toInt keeps only the low 32 bits of the millisecond clock, so the id can be negative,
        // and two messages in the same millisecond share an id.
        return System.currentTimeMillis().toInt()
    }
}
