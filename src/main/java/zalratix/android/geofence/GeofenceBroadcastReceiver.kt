package zalratix.android.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.util.Timer
import java.util.TimerTask
import zalratix.android.R
import zalratix.android.getDateAndTime
import zalratix.android.sendNotification
import zalratix.android.geofence.Api.GeofenceTransitionApi
import zalratix.android.geofence.Objects.SerializedRefreshToken

/**
 * One instance handles a whole event and all of its asynchronous callbacks. Retries, logins and
 * preference removal read the geofenceId and userId fields, so they act on the ids left by the
 * most recently processed triggering geofence.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    /**
     * The service used to communicate transitions with the server.
     */
    private lateinit var transitionApi: GeofenceTransitionApi

    /**
     * Interface to the shared preferences file.
     */
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Only geofencing event errors use this tag; request and login failures log under "GEO_ERROR".
     */
    private val LOG_TAG = "GeoTrIntentService"

    /**
     * The current geofence id obtained from the shared preferences file
     */
    var geofenceId = -1

    /**
     * The current user id obtained from the shared preferences file
     */
    var userId = -1

    /**
     * Number of retries already done
     */
    var retry = 0

    ///////FOR DEBUG PURPOSE ONLY///////
    var triggeringGeofenceExistsGate = false
    /**
     * These flags are only read by createDebugNotification and are never reset, so once set they
     * stay true for the life of this instance.
     */
    var geofenceIdExistsGate = false
    var userIdExistsGate = false
    var refreshTokenExistsGate = false
    var transitionTypeDifferentFromLast = false
    var transitionServerLoginOKGate = false
    var transitionServerRequestOKGate = false
    ///////FOR DEBUG PURPOSE ONLY///////

    override fun onReceive(context: Context, intent: Intent) {

        // All network work started from here completes later in subscribe callbacks, after
        // onReceive has returned.
        onHandleWork(intent, context)

    }

    /**
     * Gets the [GeofencingEvent] from an [Intent] that's passed in to a location callback, then
     * calls the [handleEvent] method.
     */
    fun onHandleWork(intent: Intent, context: Context) {
        val geofencingEvent: GeofencingEvent = GeofencingEvent.fromIntent(intent)

        // If the event has an error, logs it and returns.
        if (geofencingEvent.hasError()) {
            // Maps the numeric geofencing status code to a localized message; unlisted codes give
            // the generic unknown-error text.
            val errorMessage = GeofenceErrorMessages.getErrorString(context, geofencingEvent.errorCode)
            Log.e(LOG_TAG, errorMessage)
            // An errored event changes no preferences and sends no request.
            return
        }
        // Continue with the processing of the event
        handleEvent(geofencingEvent, context)
    }

    /**
     * Contains the information about what to do when a geofence triggers.
     */
    fun handleEvent(event: GeofencingEvent, context: Context) {

        // Gets interface to read preferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Creates an instance of the service.
        transitionApi = GeofenceTransitionApi()

        // Checks if we have a triggering geofence.
        if (event.triggeringGeofences != null) {

            ///////FOR DEBUG PURPOSE ONLY///////
            triggeringGeofenceExistsGate = true
            ///////FOR DEBUG PURPOSE ONLY///////

            // Loops through all triggering geofences.
            for (eachTriggeredGeofence in event.triggeringGeofences) {

                // Gets the geofence id from the request id.
                // Should start with "geofence-" like "geofence-90".
                geofenceId = (eachTriggeredGeofence.requestId
                    .substringAfter("geofence-")).toInt()


                ///////FOR DEBUG PURPOSE ONLY///////
                geofenceIdExistsGate = true
                ///////FOR DEBUG PURPOSE ONLY///////


                // Returns a set from a SharedPreference entry (or null if it doesn't exist).
                // The set should contain the user id.
                val findUserIdSet =
                    sharedPreferences.getStringSet("geofence-$geofenceId", null) ?: continue

                // Captures the first entry of the Set containing "userId".
                val entry = findUserIdSet.first { x -> x.contains("userId") }

                // Gets the userId based on the "=" position.
                userId = (entry.substringAfter('=')).toInt()
                if (userId != -1) {

                    ///////FOR DEBUG PURPOSE ONLY///////
                    userIdExistsGate = true
                    ///////FOR DEBUG PURPOSE ONLY///////
                }

                // Makes sure the transition was different from the last one:
                // geofence-theId, enter | geofence-theId, exit.
                val lastEvent = sharedPreferences.getString("lastEvent-$geofenceId", "")
                // Tokens are stored per user, so the keys carry the user id read from the
                // geofence's set.
                val refreshToken = sharedPreferences.getString("refreshToken-$userId", "")
                val accessToken = sharedPreferences.getString("accessToken-$userId", "")
                // Without a stored refresh token the geofence is skipped. An entry is reported
                // from the DWELL transition, so plain ENTER events send nothing.
                if (refreshToken != "") {

                    ///////FOR DEBUG PURPOSE ONLY///////
                    refreshTokenExistsGate = true
                    ///////FOR DEBUG PURPOSE ONLY///////

                    // This will prevent the scenario which returns multiple enter or exit for the same event.
                    // This situation could happen if we activate the geofence enter and exit
                    // and then cross it only one time.
                    // The receiver should be called 2 times with the same {transition, location.lat and location.lon}
                    // by Google Play services and would also update the server two times.
                    if (event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL && lastEvent != "enter") {

                        ///////FOR DEBUG PURPOSE ONLY///////
                        transitionTypeDifferentFromLast = true
                        ///////FOR DEBUG PURPOSE ONLY///////

                        // Sends transition IN request.
                        handleIn(geofenceId, accessToken!!, refreshToken!!, context)

                    } else if (event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT && lastEvent != "exit") {

                        ///////FOR DEBUG PURPOSE ONLY///////
                        transitionTypeDifferentFromLast = true
                        ///////FOR DEBUG PURPOSE ONLY///////

                        // Sends transition OUT request.
                        handleOut(geofenceId, accessToken!!, refreshToken!!, context)

                    }
                }

            }

        } else {
            // With no triggering geofences nothing is sent and no preference is touched.
            return
        }
    }

    /**
     * When an access token has expired, we login a second time to obtain a new access token.
     */
    private fun handleLogin(refreshToken: String, geofenceId: Int, ctx: Context, transitionType: String) {

        // On success the new access token replaces the stored one and the same transition is sent
        // again. On failure the retry path is used with an empty access token.
        transitionApi.login(SerializedRefreshToken(refreshToken))
            .subscribe({ response ->

                ///////FOR DEBUG PURPOSE ONLY///////
                transitionServerLoginOKGate = true
                ///////FOR DEBUG PURPOSE ONLY///////

                // The response should contain a new access token.
                // Updates the new access token in preferences.
                var editor = sharedPreferences.edit()
                // Keyed by the user that logged in, not by the userId field, which holds the user
                // of the last geofence processed in handleEvent.
                editor.remove("accessToken-${response.user.id}")
                editor.putString("accessToken-${response.user.id}", response.accessToken)
                editor.apply()


                // Sends back the transition request with the new access token.
                if (transitionType == "in") {
                    // The fresh token is passed straight to the resent request rather than read
                    // back from preferences.
                    handleIn(geofenceId, response.accessToken, refreshToken, ctx)
                } else {
                    handleOut(geofenceId, response.accessToken, refreshToken, ctx)
                }

            }, { e ->
                val err = e.toString()
                e.printStackTrace()
                Log.e("GEO_ERROR", "$err - ${Unit}")

                //retry to login
                prepareRetry(geofenceId, "", refreshToken, ctx, transitionType)
            })
    }

    private fun handleIn(geofenceId: Int, accessToken: String, refreshToken: String, ctx: Context) {

        // Server-reported errors are handled here and are never retried. USRSESSEXP triggers a
        // login and a resend. DISABLED, NOTLINKED and SVCRESNOTFOUND drop the geofence's
        // preferences. Any other code is only logged, which leaves lastEvent unchanged, so the
        // next event of the same type is sent again.
        transitionApi.transitionIn(geofenceId, accessToken)
            .subscribe({ response ->
                if (response.error != null) {

                    // If access token has expired we have to do a login or use refresh token
                    if (response.error.code == "USRSESSEXP") {
                        // Login again in order to have new access token.
                        handleLogin(refreshToken, geofenceId, ctx, "in")
                    } else if (response.error.code == "DISABLED" || response.error.code == "NOTLINKED" || response.error.code == "SVCRESNOTFOUND") {
                        // Removes preferences concerning the geofence.
                        removeGeofenceFromPreferences(geofenceId)
                    } else {
                        Log.e("GEO_ERROR", response.error.code)
                    }
                } else {
                    // This gate would test if the request response was OK.
                    ///////FOR DEBUG PURPOSE ONLY///////
                    transitionServerRequestOKGate = true
                    ///////FOR DEBUG PURPOSE ONLY///////


                    // Stores this transition in a preference in order to compare the next transition event.
                    val editor = sharedPreferences.edit()
                    editor.remove("lastEvent-$geofenceId")
                    // Recording "enter" is what makes handleEvent ignore a repeated DWELL for this
                    // geofence until an exit is recorded.
                    editor.putString("lastEvent-$geofenceId", "enter")
                    editor.apply()

                    // Send notification to user with response information.
                    sendNotification(
                        ctx,
                        "${ctx.getString(R.string.geofence_transition_in)} ${response.location.name} ${ctx.getString(
                            R.string.at
                        )} ${getDateAndTime()}"
                    )

                }
            }, { e ->
                val err = e.toString()
                e.printStackTrace()
                Log.e("GEO_ERROR", "$err - ${Unit}")
                // Only transport failures (the error callback) reach the retry path.
                prepareRetry(geofenceId, accessToken, refreshToken, ctx, "in")
            })
    }

    /**
     * Mirrors handleIn, but sends the exit request and records "exit".
     */
    private fun handleOut(geofenceId: Int, accessToken: String, refreshToken: String, ctx: Context) {

        transitionApi.transitionOut(geofenceId, accessToken)
            .subscribe({ response ->
                if (response.error != null) {

                    // If access token has expired we have to do a login or use refresh token.
                    if (response.error.code == "USRSESSEXP") {
                        // Login again in order to have new access token.
                        handleLogin(refreshToken, geofenceId, ctx, "out")
                    } else if (response.error.code == "DISABLED" || response.error.code == "NOTLINKED" || response.error.code == "SVCRESNOTFOUND") {
                        // Removes preferences concerning the geofence.
                        removeGeofenceFromPreferences(geofenceId)
                    } else {
                        Log.e("GEO_ERROR", response.error.code)
                    }
                } else {
                    // This gate tells us if the request was received OK by the server.
                    transitionServerRequestOKGate = true

                    // Stores this transition in a preference in order to compare the next transition event.
                    val editor = sharedPreferences.edit()
                    editor.remove("lastEvent-$geofenceId")
                    // Recording "exit" suppresses duplicate EXIT events for this geofence until an
                    // entry is recorded.
                    editor.putString("lastEvent-$geofenceId", "exit")
                    editor.apply()

                    // Send notification to user with response information.
                    sendNotification(
                        ctx,
                        "${ctx.getString(R.string.geofence_transition_out)} ${response.location.name} ${ctx.getString(
                            R.string.at
                        )} ${getDateAndTime()}"
                    )
                }
            }, { e ->
                val err = e.toString()
                e.printStackTrace()
                Log.e("GEO_ERROR", "$err - ${Unit}")
                prepareRetry(geofenceId, accessToken, refreshToken, ctx, "out")
            })
    }

    /**
     * Remove the preferences related to the received geofence.
     * Called if the error code DISABLED, NOTLINKED or SVCRESNOTFOUND is returned.
     */
    private fun removeGeofenceFromPreferences(geofenceId: Int) {

        // Get an instance of the shared preferences editor.
        val editor = sharedPreferences.edit()

        // Get all Shared Preferences.
        val allEntries: Map<String, *> = sharedPreferences.getAll()

        // Remove all keys ending with "geofence-$geofenceId", so that geofence 9 leaves geofence 90.
        for (entry in ArrayList(allEntries.entries)) {
            // Matching uses the id of the geofence the server rejected.
            if (entry.key.endsWith("geofence-$geofenceId")) {
                editor.remove(entry.key)
                // "lastEvent-<id>" does not contain "geofence-<id>", so it must be removed by
                // name.
                editor.remove("lastEvent-$geofenceId")
            }
        }
        // Save changes.
        editor.apply()
    }

    private fun retry(geofenceId: Int, accessToken: String, refreshToken: String, ctx: Context, transitionType: String) {

        // A new Timer is created for every retry, and the resend runs on that timer's thread after
        // 10 000 ms; the timer then ends its thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()

                // The counter is incremented before the resend, so a failure of the resend already
                // sees the new count in prepareRetry.
                retry++
                if (transitionType == "in") {
                    handleIn(geofenceId, accessToken, refreshToken, ctx)
                } else {
                    handleOut(geofenceId, accessToken, refreshToken, ctx)
                }
            }
        }, 10000L)

    }

    private fun prepareRetry(geofenceId: Int, accessToken: String, refreshToken: String, ctx: Context, transitionType: String) {

        // The counter starts at 0, so this allows at most two delayed resends. That makes three
        // attempts in all, about 20 s apart overall, before giving up.
        if (retry < 2) { //test number of retry
            // Passes the id of the geofence whose request failed.
            retry(geofenceId, accessToken, refreshToken, ctx, transitionType)

        } else { // No retry left:

            // Stores this transition in a preference in order to compare the next transition event.
            val editor = sharedPreferences.edit()
            // Even when giving up, the attempted transition is recorded, so an identical following
            // event is not sent again.
            editor.remove("lastEvent-$geofenceId")
            if (transitionType == "in") {
                editor.putString("lastEvent-$geofenceId", "enter")
            } else {
                editor.putString("lastEvent-$geofenceId", "exit")
            }
            editor.apply()

            // Send notification to user.
            sendNotification(
                ctx,
                "${ctx.getString(if (transitionType == "in") R.string.geofence_transition_in_error else R.string.geofence_transition_out_error)} ${ctx.getString(R.string.at)} ${getDateAndTime()}"
            )
        }
    }

    /**
     * This is for debug purpose
     */
    private fun createDebugNotification(ctx: Context) {

        // Send notification to user.
        sendNotification(
            ctx,
            "Triggering geofence from zalratix: ${triggeringGeofenceExistsGate.toString()}\nGeofence id exists: ${geofenceIdExistsGate.toString()}\nUser id exists: ${userIdExistsGate.toString()}\nRefresh token exists: ${refreshTokenExistsGate.toString()}\nTransition different from last One: ${transitionTypeDifferentFromLast.toString()}\nTransition server login OK: ${transitionServerLoginOKGate.toString()}\nTransition server request OK: ${transitionServerRequestOKGate.toString()}\n"
        )
    }
}
