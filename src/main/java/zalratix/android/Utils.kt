package zalratix.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

private const val NOTIFICATION_CHANNEL_ID = "com.sinope.zalratix.android.channel"

var successfulPassword: String = ""

var successfulSsid: String = ""

/**
 * Where the app's servers and the device's access point are reached, as "http://host:port". Null keeps the URLs that
 * the code names.
 */
var serverHost: String? = null

/**
 * The given server URL, its scheme and host replaced by serverHost when that is set.
 */
fun serverUrl(url: String): String = serverHost?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url

/**
 * Posts a notification with the given message that opens MainActivity
 */
fun sendNotification(context: Context, message: String) {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Create a NotificationChannel but only on API 26+ because the
     * NotificationChannel class is new and not in the support library
     */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The channel is created only on the first call. Later calls reuse it unchanged, so its
        // name and importance stay as first created.
        var channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID)
        if (channel == null) {
            channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.transition_notification), NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Construct notification Activity redirection when the notification is pushed
     */
    val intent = MainActivity.newIntent(context.applicationContext)
    val pendingIntent = TaskStackBuilder.create(context).run {
        // Builds the back stack from MainActivity's declared parent, so Back from the opened
        // screen follows that parent chain.
        addParentStack(MainActivity::class.java)
        addNextIntent(intent)
        // FLAG_UPDATE_CURRENT makes a pending intent with the same request code take the new
        // intent's extras.
        getPendingIntent(getUniqueId(), PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Construct notification with title, message, and icon
     */
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        .setContentTitle(context.getString(R.string.transition_notification))
        .setContentText(message)
        .setSmallIcon(R.drawable.notification_icon)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        .setContentIntent(pendingIntent)
        // Automatically remove notification
        .setAutoCancel(true)
        .build()

    /**
     * Send notification message in notification channel with a time based Id
     * so that several notifications are shown separately.
     */
    notificationManager.notify(getUniqueId(), notification)
}

/**
 * Return an Id derived from the current time
 */
private fun getUniqueId(): Int {
    val now = System.currentTimeMillis()
    // Wraps every 10,000 ms, so ids fall in 0..9999; e.g. now = 1700000012345 gives 2345. Calls in
    // the same millisecond get the same id.
    return (now % 10000).toInt()
}

/**
 *  Allow to show a custom error toast to Notify user of an informative message
 *  Adding custom background
 */
fun errorToast(ctx: Context, text: String) {
    val toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG)
    toast.view.setBackgroundResource(R.drawable.danger_toast)
    val icon = toast.view.findViewById<TextView>(android.R.id.message)
    icon.setTextColor(Color.WHITE)
    // Places the toast at the top centre, 60 px down, so all three toast styles share one
    // position.
    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 60)
    icon.setPadding(60, 0, 60, 0)
    toast.show()
}

/**
 *  Allow to show a custom success toast to Notify user of an informative message
 *  Adding custom background
 */
fun successToast(ctx: Context, text: String) {
    val toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG)
    toast.view.setBackgroundResource(R.drawable.success_toast)
    val icon = toast.view.findViewById<TextView>(android.R.id.message)
    icon.setTextColor(Color.WHITE)
    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 60)
    icon.setPadding(60, 0, 60, 0)
    toast.show()
}

/**
 *  Allow to show a custom info toast to Notify user of an informative message
 *  Adding custom background
 */
fun messageToast(ctx: Context, text: String) {
    val toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG)
    toast.view.setBackgroundResource(R.drawable.message_toast)
    val icon = toast.view.findViewById<TextView>(android.R.id.message)
    icon.setTextColor(Color.WHITE)
    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 60)
    icon.setPadding(60, 0, 60, 0)
    toast.show()
}

/**
 * get the current time in "HH:mm" string format
 */
fun getDateAndTime(): String {
    // java.time needs API 26, so older devices use SimpleDateFormat. Both give 24-hour time, e.g.
    // "14:05".
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        val date = Date();
        val sdf = SimpleDateFormat("HH:mm");
        sdf.format(date);
    } else {
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    }
}
