/*
 * Wraps the geofence and mobile-device REST endpoints as RxJava Observables that carry the current
 * session. The constructor builds one Retrofit client and an implementation of
 * GeofenceApiInterface. Each public method passes its arguments and the stored session to that
 * implementation. Each then runs the request on the IO scheduler and delivers the result on the
 * Android main thread. Calling changeSession swaps the session used by later calls, and connect
 * works with a refresh token instead of a session.
 */
package zalratix.android.geofence.Api

import zalratix.android.serverUrl
import android.content.Context

import com.google.gson.GsonBuilder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import zalratix.android.geofence.Objects.ConnectResponse
import zalratix.android.geofence.Objects.GeofenceCreateObject
import zalratix.android.geofence.Objects.GeofenceObject
import zalratix.android.geofence.Objects.MobileDevice
import zalratix.android.geofence.Objects.MobileDeviceCreateObject
import zalratix.android.geofence.Objects.SerializedMobileDeviceId
import zalratix.android.geofence.Objects.SimpleResponse

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class GeofenceApi(sessionId: String, refreshToken: String, context: Context) {
    var disposable: Disposable? = null

    /**
     * Sent as the session-id header on every request below. Its value is read when a method such
     * as getGeofenceList is called, not when the returned Observable is subscribed.
     */
    var session: String = sessionId
    val refreshToken: String = refreshToken
    var ctx: Context = context
    /**
     * Passed through serverUrl before use. Retrofit rejects a base URL whose path does not end in
     * "/", and relative paths such as "geofences" resolve beneath that final "/".
     */
    val BASE_URL = "https://service.example/api/"
    var requester: Retrofit
    var geofenceApi: GeofenceApiInterface

    /**
     * Runs once per instance, so all methods share a single client and one interface
     * implementation.
     */
    init {
        // Lenient mode lets Gson accept loosely formed JSON that strict parsing would reject, such
        // as unquoted names.
        val gson = GsonBuilder()
            .setLenient()
            .create()

        requester = Retrofit.Builder()
            .baseUrl(serverUrl(BASE_URL))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

        geofenceApi = requester.create(GeofenceApiInterface::class.java)
    }

    /**
     * Retrofit Observables are cold, so nothing is sent until subscription, and each subscription
     * sends a new request. subscribeOn keeps the network call off the main thread, and observeOn
     * delivers onNext and onError to the UI thread.
     */
    fun getGeofenceList(locationId : Int): Observable<List<GeofenceObject>> =
        geofenceApi.getGeofenceList(locationId, session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())


    fun getMobileDeviceList(): Observable<List<MobileDevice>> =
        geofenceApi.getMobileDeviceList(session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun getMobileDeviceListLinked(geofenceId : Int): Observable<List<MobileDevice>> =
        geofenceApi.getMobileDeviceListLinked(geofenceId, session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun saveNewGeofence(geofenceObject : GeofenceCreateObject) : Observable<GeofenceObject> =
        geofenceApi.addGeofence(geofenceObject, session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * The object's own id picks the URL path, and the whole object, id included, is sent as the
     * body.
     */
    fun editGeofence(geofenceObject: GeofenceObject) : Observable<GeofenceObject> =
        geofenceApi.editGeofence(geofenceObject.id, geofenceObject, session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun saveNewMobileDevice(mobileDevice : MobileDeviceCreateObject) : Observable<MobileDevice> =
        geofenceApi.addMobileDevice(mobileDevice, session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun deleteMobileDevice(mobileDevice: MobileDevice) : Observable<SimpleResponse> =
        geofenceApi.deleteMobileDevice(mobileDevice.id, session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Only the device id is sent, wrapped in SerializedMobileDeviceId so it serializes as a JSON
     * object body rather than a bare number.
     */
    fun linkDeviceToGeofence(geofence : GeofenceObject, mobileDevice : MobileDevice) : Observable<SimpleResponse> =
        geofenceApi.linkGeofence(geofence.id, SerializedMobileDeviceId(mobileDevice.id), session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun unlinkDeviceFromGeofence(geofence: GeofenceObject, mobileDevice: MobileDevice) : Observable<SimpleResponse> =
        geofenceApi.unlinkGeofence(geofence.id, SerializedMobileDeviceId(mobileDevice.id), session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Uses the argument, not the refreshToken field, and sends no session header.
     */
    fun connect(refreshToken: String): Observable<ConnectResponse> =
        geofenceApi.connect(refreshToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Observables already returned keep the old session, because it was bound when they were
     * built.
     */
    fun changeSession(sessionId: String){
        this.session = sessionId
    }
}
