/*
 * Wraps the mobile API's login and geofence enter/exit calls as RxJava Observables. It shares the
 * lenient Gson and RxJava2 Retrofit setup used by GeofenceApi, but it talks to a different base
 * URL. It keeps no session: callers obtain credentials from login and pass an access token to each
 * transition call.
 */
package zalratix.android.geofence.Api

import zalratix.android.serverUrl
import com.google.gson.GsonBuilder

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import zalratix.android.geofence.Objects.GeofenceCommunicationObject
import zalratix.android.geofence.Objects.GeofenceTransitionObject
import zalratix.android.geofence.Objects.SerializedRefreshToken

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class GeofenceTransitionApi {
    var disposable: Disposable? = null
    /**
     * A separate host from GeofenceApi's, also passed through serverUrl.
     */
    val BASE_URL = "https://mobile-api.service.example/api/"
    var requester: Retrofit
    var geofenceTransitionApi: GeofenceTransitionApiInterface

    init {
        val gson = GsonBuilder()
            .setLenient()
            .create()

        requester = Retrofit.Builder()
            .baseUrl(serverUrl(BASE_URL))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

        geofenceTransitionApi = requester.create(GeofenceTransitionApiInterface::class.java)
    }

    /**
     * No observeOn here, so results and errors arrive on the IO thread that made the call. A
     * caller touching views must switch threads itself.
     */
    fun login(refreshToken: SerializedRefreshToken): Observable<GeofenceCommunicationObject> =
            geofenceTransitionApi.login(refreshToken)
                .subscribeOn(Schedulers.io())

    /**
     * The token goes into the Authorization header unchanged, so any required prefix must already
     * be part of it.
     */
    fun transitionIn(geofenceId: Int, accessToken: String): Observable<GeofenceTransitionObject> =
            geofenceTransitionApi.transitionIn(geofenceId, accessToken)
                .subscribeOn(Schedulers.io())

    fun transitionOut(geofenceId: Int, accessToken: String): Observable<GeofenceTransitionObject> =
            geofenceTransitionApi.transitionOut(geofenceId, accessToken)
                .subscribeOn(Schedulers.io())
}
