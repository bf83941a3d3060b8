/*
 * Declares the Retrofit endpoints for the mobile API. A login that posts a refresh-token body, and
 * two GET calls that report entering or leaving a geofence.
 */
package zalratix.android.geofence.Api

import io.reactivex.Observable

import zalratix.android.geofence.Objects.GeofenceCommunicationObject
import zalratix.android.geofence.Objects.GeofenceTransitionObject
import zalratix.android.geofence.Objects.SerializedRefreshToken

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface GeofenceTransitionApiInterface {

    @POST("login")
    fun login(@Body refreshToken : SerializedRefreshToken) : Observable<GeofenceCommunicationObject>

    /**
     * transitionIn and transitionOut differ only in the last path segment. Both take the id from
     * the path and the bearer value as the raw Authorization header.
     */
    @GET("geofence/{id}/in")
    fun transitionIn(@Path("id") geofenceId: Int, @Header("Authorization") bearer: String) : Observable<GeofenceTransitionObject>

    @GET("geofence/{id}/out")
    fun transitionOut(@Path("id") geofenceId: Int, @Header("Authorization") bearer: String) : Observable<GeofenceTransitionObject>

}
