/*
 * Tests the messagingBridge's subscribe, unsubscribe and permission calls and the push
 * MessagingService against a Backend started per instance and stopped in stop. Each outcome
 * reaches the page as a callback script. Since the backend answers arrive on other threads, every
 * check waits for that script with until rather than asserting right after the call.
 */
package zalratix.android.firebase

import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zalratix.android.AppRun
import zalratix.android.AppRun.lastScript
import zalratix.android.AppRun.until

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val backend = AppRun.backend()
    private val activity = AppRun.launchMain().get()
    private val bridge = AppRun.bridge<MessagingInterface>(activity, "messagingBridge")
    private val notificationManager = AppRun.context.getSystemService(NotificationManager::class.java)

    @After
    fun stop() = backend.stop()

    @Test
    fun subscribingSendsThisInstallsTokenToTheUser() {
        val (user, session, _) = backend.addUser("Home")
        // The bridge is given the user's id as a string, but the backend files the token under the
        // user's accountId.
        bridge.subscribeToNotifications(user.id.toString(), session)

        until { lastScript(activity) == "onMobileNotificationSubSuccess();" }
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(listOf(token), backend.notificationTokens[user.accountId])
        // Subscribing must also switch on Firebase auto-init.
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
    }

    @Test
    fun theServersAnswersDecideThePageCallback() {
        val (user, session, _) = backend.addUser("Home")
        // Filling the account's list to notificationTokenLimit with other tokens makes the next
        // subscription hit the limit, which the page hears as onAccountLimitReach.
        backend.notificationTokens[user.accountId] = MutableList(backend.notificationTokenLimit) { "other-phone-$it" }
        bridge.subscribeToNotifications(user.id.toString(), session)
        until { lastScript(activity) == "onAccountLimitReach();" }

        // The token list is cleared first so the failure here comes only from the unknown session.
        backend.notificationTokens.clear()
        bridge.subscribeToNotifications(user.id.toString(), "expired-session")
        until { lastScript(activity) == "onMobileNotificationSubFailed();" }
    }

    @Test
    fun notificationsTurnedOffAreReportedToThePage() {
        val (user, session, _) = backend.addUser("Home")
        // With notifications off, subscribing stops before any server call and reports
        // onMobilePermissionDenied.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        bridge.subscribeToNotifications(user.id.toString(), session)
        until { lastScript(activity) == "onMobilePermissionDenied();" }
        assertTrue(backend.requests.isEmpty())

        // The permission state reaches the page as a quoted string, "false", not as a boolean.
        bridge.getNotificationPermissionState()
        until { lastScript(activity) == "onReceiveMobilePermission(\"false\");" }
    }

    @Test
    fun unsubscribingDeletesTheToken() {
        // Unsubscribing deletes this install's token, so the next token read must differ from the
        // one before.
        val before = FirebaseMessaging.getInstance().token.result
        bridge.unsubscribeFromNotifications()
        until { lastScript(activity) == "onMobileNotificationUnsubSuccess();" }
        assertTrue(before != FirebaseMessaging.getInstance().token.result)
    }

    @Test
    fun aPushedMessageIsShownAsANotification() {
        // Builds a Firebase messaging event from its notification title and body extras and
        // delivers it to the service directly.
        val push = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("gcm.notification.title", "Low temperature")
            .putExtra("gcm.notification.body", "Living room is at 12 °C")
        Robolectric.buildService(MessagingService::class.java, push).create().startCommand(0, 1)

        // Exactly one notification must be posted, with the pushed title and body, on the channel
        // whose id comes from the string resource.
        val posted = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Low temperature", shadowOf(posted).contentTitle)
        assertEquals("Living room is at 12 °C", shadowOf(posted).contentText)
        assertEquals(activity.getString(zalratix.android.R.string.firebase_notification_channel_id), posted.channelId)
    }
}
