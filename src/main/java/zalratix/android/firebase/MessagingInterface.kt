package zalratix.android.firebase

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging

import zalratix.android.R
import zalratix.android.WebviewSingletonMethods
import zalratix.android.firebase.API.FirebaseApi

import java.io.Serializable

/**
 * Exposed to the page's JavaScript; each annotated method reports its outcome through
 * WebviewSingletonMethods callbacks rather than returning a value.
 */
class MessagingInterface(ctx: Context, wb: WebView) : Serializable {
    val context = ctx
    val webView = wb
    lateinit var firebaseApi: FirebaseApi

    @JavascriptInterface
    fun subscribeToNotifications(userId: String, sessionId: String) {
        // Check to see if the user allows this app to post notifications. If the user has denied or
        // is now denying it the permission, tell the webview the permission is denied.
        if (!areNotificationsEnabled(context, this.context.getString(R.string.firebase_notification_channel_id))) {
            // Returning here leaves firebaseApi unset, so no token is requested or sent.
            return WebviewSingletonMethods.onMobilePermissionDenied()
        }
        // Each subscribe call builds a new client bound to this sessionId.
        this.firebaseApi = FirebaseApi(sessionId)
        // The callback keeps this call's client, even if a later call replaces the field.
        val firebaseApi = this.firebaseApi

        // Create the notification token and add it to the user. Once it is created, return on the
        // webview that everything works fine or not.
        val notificationResult = FirebaseMessaging.getInstance()
        // Auto-init lets Firebase generate the token that the next lines read.
        notificationResult.isAutoInitEnabled = true
        val result = FirebaseMessaging.getInstance()
        result.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                WebviewSingletonMethods.onMobileNotificationSubFailed()
                return@addOnCompleteListener
            }

            // Reached only on success, so the result is the registration token.
            val token = task.result as String
            firebaseApi.createNotificationToken(userId, token).subscribe(
                    { tokenResponse ->
                        when {
                            // If everything went well, tell to the website it's a success.
                            tokenResponse.error == null || tokenResponse.error.code == "VALUSED" -> WebviewSingletonMethods.onMobileNotificationSubSuccess()
                            // The account limit is reached.
                            tokenResponse.error.code == "ACCLIMIT" -> WebviewSingletonMethods.onAccountLimitReach()
                            // Any other error: tell the website the subscription failed.
                            else -> WebviewSingletonMethods.onMobileNotificationSubFailed()
                        }
                    },
                    {
                        // Network or parsing errors end up here and are reported the same way as
                        // an unknown server error code.
                        WebviewSingletonMethods.onMobileNotificationSubFailed()
                    }
            )
        }
    }

    @JavascriptInterface
    fun unsubscribeFromNotifications() {
        // Deletes only the local Firebase token. The server-side token registered for the user is
        // not removed here.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                WebviewSingletonMethods.onMobileNotificationUnsubSuccess()
            } else {
                WebviewSingletonMethods.onMobileNotificationUnsubFailed()
            }
        }
    }

    @JavascriptInterface
    fun getNotificationPermissionState() {
        WebviewSingletonMethods.sendNotificationPermissionOn(
            areNotificationsEnabled(context, context.getString(R.string.firebase_notification_channel_id))
        )
    }

    // Private functions for the messaging interface.
    private fun areNotificationsEnabled(context: Context, channelId: String): Boolean {
        val compatManager = NotificationManagerCompat.from(context)
        // If notifications are off for the whole app, the channel setting doesn't matter.
        if (!compatManager.areNotificationsEnabled()) {
            return false
        }

        // Notification channels exist only from API 26 (O), so older versions rely on the
        // app-level check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(channelId)
            // A channel that doesn't exist yet counts as enabled. Only a channel set to
            // IMPORTANCE_NONE counts as disabled.
            return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        return true
    }
}
