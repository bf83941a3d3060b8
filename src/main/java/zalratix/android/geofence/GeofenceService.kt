/*
 * Keeps the circular geofences saved in default shared preferences registered with Google Play
 * location services while running as a foreground service. onStartCommand collects the entries
 * whose keys contain "geofence-", clears earlier registrations made through one shared
 * PendingIntent, and then either stops when nothing is stored or passes the entries to
 * addGeofenceFromStorage. That method builds the geofence list and registers it. On success it
 * starts a 10 second Timer that checks permissions and requests location, and on failure it
 * schedules a single restart. The teardown overrides cancel the timer and remove updates and
 * geofences, each step guarded by an initialization check.
 */
package zalratix.android.geofence

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.util.Timer
import java.util.TimerTask
import zalratix.android.MainActivity
import zalratix.android.R
import zalratix.android.sendNotification

class GeofenceService: Service() {
    /**
     * Replaced on each success or failure callback, always after the previous Timer is cancelled,
     * so at most one timer per service instance keeps firing.
     */
    lateinit var fetchPositionTimer: Timer
    lateinit var fetchPositionTimerTask: TimerTask
    lateinit var geofencingClient: GeofencingClient
    lateinit var locationManager: LocationManager
    /**
     * Shared between addGeofenceFromStorage, which fills it, and getGeofencingRequest, which reads
     * it, so it must be filled before the request is built.
     */
    private val geofence: MutableList<Geofence> = ArrayList()

    /**
     * ACCESS_BACKGROUND_LOCATION exists only from API 29, so the timer task checks it only when
     * this is true.
     */
    val runningQOrLater =
        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
    /**
     * Created once and reused for registering and removing both geofences and location updates.
     * Removal matches by PendingIntent, so every call must pass this same object. Request code 0
     * with FLAG_UPDATE_CURRENT makes a later creation resolve to the same pending intent.
     */
    internal val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(this, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        locationManager =
            (applicationContext.getSystemService(Context.LOCATION_SERVICE)) as LocationManager
        // Clears earlier registrations first, so a restart of the service replaces the stored
        // fences instead of stacking them.
        locationManager.removeUpdates(geofencePendingIntent)
        geofencingClient = LocationServices.getGeofencingClient(this)
        geofencingClient.removeGeofences(geofencePendingIntent)
        val geoInfoMap =
            PreferenceManager.getDefaultSharedPreferences(this).all.entries.filter { it.key.contains("geofence-")}
        // A service launched with startForegroundService must call startForeground soon after, or
        // the system raises an error. It does this even when it is about to stop for lack of
        // stored fences.
        if (geoInfoMap.isEmpty()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService()
            }
            stopSelf()
            return START_NOT_STICKY
        } else {
            addGeofenceFromStorage(geoInfoMap)
            // With fences stored, the default return value of Service decides how the service
            // restarts, unlike the empty case, which asks not to be recreated.
            return super.onStartCommand(intent, flags, startId)
        }
    }

    /**
     * Builds the low-importance channel and its ongoing notification, which opens MainActivity
     * when tapped. NotificationChannel needs API 26, and every caller checks for O before calling
     * this method.
     */
    fun startForegroundService() {
        val pendingIntent: PendingIntent =
            Intent(this, MainActivity::class.java).let { notificationIntent ->
                PendingIntent.getActivity(this, 0, notificationIntent, 0)}
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.app_name)
        val channel =
            NotificationChannel(
                channelId, channelId, NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        channel.enableLights(false)
        channel.description = getString(R.string.foreground_channel_description)
        channel.setSound(null, null)
        notificationManager.createNotificationChannel(channel)
        val notification: Notification =
            NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.foreground_title))
                .setContentText(getString(R.string.foreground_text))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.foreground_text)))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setTicker(getString(R.string.foreground_text))
                .build()
        startForeground(123, notification)
    }

    /**
     * Uses the current contents of geofence. With INITIAL_TRIGGER_ENTER, the system fires an alert
     * at once when the device is already inside a fence at registration time.
     */
    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofences(geofence)
        }.build()
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    @SuppressLint("MissingPermission")
    private fun addGeofenceFromStorage(geoInfoMap: List<Map.Entry<String, *>>) {
        // Only what is stored now is registered.
        geofence.clear()
        geoInfoMap.forEach {
            // Each stored value is read as a string set of key=value items. For example,
            // {"latitude=48.1", "longitude=11.5", "radius=2"} gives 48.1, 11.5 and a radius of 2,
            // which is then multiplied to 2000 metres. A missing item makes first throw
            // NoSuchElementException, and a non-numeric value makes the later conversion throw
            // NumberFormatException.
            val geoLati = (it.value as Set<String>).first { item -> item.contains("latitude") }.substringAfter('=')
            val geoLongi = (it.value as Set<String>).first { item -> item.contains("longitude") }.substringAfter('=')
            val geoRadius = (it.value as Set<String>).first { item -> item.contains("radius") }.substringAfter('=')
            // The preference key becomes the request id, so the receiver can tell which stored
            // fence triggered. A loitering delay of 0 lets dwell fire as soon as the device is
            // inside.
            val addGeofence = Geofence.Builder()
                .setRequestId(it.key)
                .setCircularRegion(geoLati.toDouble(), geoLongi.toDouble(), geoRadius.toFloat() * 1000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(0)
                .build()
            geofence.add(addGeofence)
        }
        getGeofencingRequest()
        geofencingClient?.addGeofences(getGeofencingRequest(), geofencePendingIntent)?.run {
            addOnSuccessListener {
                // Foreground is entered again here because the service may have been started with
                // startForegroundService on this pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { startForegroundService() }
                if (::fetchPositionTimer.isInitialized) { fetchPositionTimer.cancel() }
                fetchPositionTimer = Timer()
                fetchPositionTimerTask = object : TimerTask() {
                    // Runs on the Timer's own background thread, not the main thread, every 10
                    // seconds after the first 10 second delay.
                    override fun run() {
                        if (runningQOrLater) {
                            if (ContextCompat.checkSelfPermission(
                                    baseContext,
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(
                                    baseContext,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // Without the required location permissions, the service notifies
                                // the user and stops itself. onDestroy then cancels this timer.
                                sendNotification(baseContext, "Permission to check location not granted")
                                stopSelf()
                                return
                            }
                        } else {
                            if (ContextCompat.checkSelfPermission(
                                    baseContext,
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                sendNotification(baseContext, "Permission to check location not granted")
                                stopSelf()
                                return
                            }
                        }
                        // Preferences are read again on every tick, so fences deleted while the
                        // timer is running are noticed. Any remaining key keeps the location
                        // request going.
                        if (PreferenceManager.getDefaultSharedPreferences(baseContext).all.any { it.key.contains("geofence-")}) {
                            val locationCriteria = Criteria()
                            locationCriteria.accuracy = Criteria.ACCURACY_FINE
                            locationCriteria.powerRequirement = Criteria.POWER_LOW
                            locationCriteria.isAltitudeRequired = false
                            locationCriteria.isBearingRequired = false
                            locationCriteria.isCostAllowed = false
                            locationCriteria.isSpeedRequired = false
                            // Requests fine, low-power location delivered to the same pending
                            // intent as the geofences, then removes the request straight after.
                            locationManager.requestLocationUpdates(0L, 0F,
                                locationCriteria, geofencePendingIntent)
                            locationManager.removeUpdates(geofencePendingIntent)
                        } else {
                            // With no fences left, the service is restarted. onStartCommand then
                            // finds an empty set, unregisters everything and stops the service.
                            val addGeofenceIntent = Intent(baseContext, GeofenceService::class.java)
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                startForegroundService(addGeofenceIntent)
                            } else {
                                startService(addGeofenceIntent)
                            }
                        }
                    }
                }
                // Poll the position every 10 seconds
                fetchPositionTimer.schedule(fetchPositionTimerTask, 10000, 10000)
            }
            // On failure the service is started again after the 10 second polling period, so the
            // add is retried through onStartCommand.
            addOnFailureListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService()
                }
                if (::fetchPositionTimer.isInitialized) { fetchPositionTimer.cancel() }
                fetchPositionTimer = Timer()
                // Schedules a single run with no repeat period, so each failed registration leads
                // to exactly one restart attempt.
                fetchPositionTimer.schedule(object : TimerTask() {
                    override fun run() {
                        val addGeofenceIntent = Intent(baseContext, GeofenceService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(addGeofenceIntent)
                        } else {
                            startService(addGeofenceIntent)
                        }
                    }
                }, 10000)
            }
        }
    }

    /**
     * Each step is guarded because reading an unset lateinit field throws
     * UninitializedPropertyAccessException. The timer, for example, is set only after a
     * registration callback. The same three steps repeat in onDestroy, unbindService and onUnbind.
     */
    override fun stopService(name: Intent?): Boolean {
        if (::fetchPositionTimer.isInitialized) { fetchPositionTimer.cancel() }
        if (::locationManager.isInitialized) { locationManager.removeUpdates(geofencePendingIntent) }
        if (::geofencingClient.isInitialized) { geofencingClient.removeGeofences(geofencePendingIntent) }
        return super.stopService(name)
    }

    /**
     * This is the teardown that runs when the service stops itself with stopSelf, both from the
     * permission check and from the empty-preferences path.
     */
    override fun onDestroy() {
        if (::fetchPositionTimer.isInitialized) { fetchPositionTimer.cancel() }
        if (::locationManager.isInitialized) { locationManager.removeUpdates(geofencePendingIntent) }
        if (::geofencingClient.isInitialized) { geofencingClient.removeGeofences(geofencePendingIntent) }
        super.onDestroy()
    }

    override fun unbindService(conn: ServiceConnection) {
        if (::fetchPositionTimer.isInitialized) { fetchPositionTimer.cancel() }
        if (::locationManager.isInitialized) { locationManager.removeUpdates(geofencePendingIntent) }
        if (::geofencingClient.isInitialized) { geofencingClient.removeGeofences(geofencePendingIntent) }
        super.unbindService(conn)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (::fetchPositionTimer.isInitialized) { fetchPositionTimer.cancel() }
        if (::locationManager.isInitialized) { locationManager.removeUpdates(geofencePendingIntent) }
        if (::geofencingClient.isInitialized) { geofencingClient.removeGeofences(geofencePendingIntent) }
        return super.onUnbind(intent)
    }
}
