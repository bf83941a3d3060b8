/*
 * Declares the Retrofit endpoints used by GeofenceApi. Each method maps its annotations to an HTTP
 * verb, a relative path, query parameters, headers and a Gson-serialized body. Every call returns
 * an Observable that emits the parsed response. All endpoints except connect need the session-id
 * header.
 */
package zalratix.android.geofence.Api

import io.reactivex.Observable

import zalratix.android.geofence.Objects.ConnectResponse
import zalratix.android.geofence.Objects.GeofenceCreateObject
import zalratix.android.geofence.Objects.GeofenceObject
import zalratix.android.geofence.Objects.MobileDevice
import zalratix.android.geofence.Objects.MobileDeviceCreateObject
import zalratix.android.geofence.Objects.SerializedMobileDeviceId
import zalratix.android.geofence.Objects.SimpleResponse

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface GeofenceApiInterface {

    /**
     * The query name is built from two literals so the "$" is not read as a Kotlin string
     * template. Written in one literal, "$id" would be replaced by the value of a variable named
     * id. The result is the literal name "location$id".
     */
    @GET("geofences")
    fun getGeofenceList(@Query("location$" + "id") locationId: Int, @Header("session-id") session: String): Observable<List<GeofenceObject>>

    @GET("user_mobile_devices")
    fun getMobileDeviceList(@Header("session-id") session: String): Observable<List<MobileDevice>>

    /**
     * Same path as getMobileDeviceList, but it adds the "geofence$id" query parameter to narrow
     * the list to one geofence.
     */
    @GET("user_mobile_devices")
    fun getMobileDeviceListLinked(@Query("geofence$" + "id") geofenceId: Int, @Header("session-id") session: String): Observable<List<MobileDevice>>

    @GET("geofence/{id}")
    fun getGeofenceInfo(@Path("id") geofenceId: String, @Header("session-id") session: String): Observable<GeofenceObject>

    @GET("user_mobile_device/{id}")
    fun getMobileDeviceInfo(@Path("id") deviceId: Int, @Header("session-id") session: String): Observable<MobileDevice>

    /**
     * Retrofit substitutes the Int into {id} in URL-encoded form, e.g. 42 yields "geofence/42".
     */
    @PUT("geofence/{id}")
    fun editGeofence(@Path("id") geofenceId: Int, @Body geofenceObject: GeofenceObject, @Header("session-id") session: String): Observable<GeofenceObject>

    @POST("geofence/{id}/link")
    fun linkGeofence(@Path("id") geofenceId: Int, @Body idObj: SerializedMobileDeviceId, @Header("session-id") session: String): Observable<SimpleResponse>

    @POST("geofence/{id}/unlink")
    fun unlinkGeofence(@Path("id") geofenceId: Int, @Body idObj: SerializedMobileDeviceId, @Header("session-id") session: String): Observable<SimpleResponse>

    @POST("geofence")
    fun addGeofence(@Body geofenceObject: GeofenceCreateObject, @Header("session-id") session: String): Observable<GeofenceObject>

    @POST("user_mobile_device")
    fun addMobileDevice(@Body mobileDeviceCreate: MobileDeviceCreateObject, @Header("session-id") session: String): Observable<MobileDevice>

    @DELETE("geofence/{id}")
    fun deleteGeofence(@Path("id") geofenceId: String, @Header("session-id") session: String): Observable<SimpleResponse>

    @DELETE("user_mobile_device/{id}")
    fun deleteMobileDevice(@Path("id") mobileDeviceId: Int, @Header("session-id") session: String): Observable<SimpleResponse>

    /**
     * The only endpoint authenticated by a refreshToken header instead of session-id.
     */
    @POST("connect")
    fun connect(@Header("refreshToken") refreshToken: String): Observable<ConnectResponse>
}
