/*
 * Declares the Retrofit endpoints that WifiNativeApi calls, each returning an RxJava Observable.
 * Device endpoints use paths relative to the base URL and take prebuilt RequestBody text. Cloud
 * endpoints take an absolute @Url, and some of them take a session-id header.
 */
package zalratix.android.wifiNative.wifiNativeApi

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface WifiNativeApiInterface {

    @Headers("Accept: Application/Json", "Content-Type: text/plain", "Access-Control-Allow-Methods: GET", "Cache-Control: No-Cache")
    @GET("api/get_config")
    fun getConfig(): Observable<ConfigGetObject>

    @Headers ("Accept: Application/Json", "Content-Type: text/plain", "Access-Control-Allow-Methods: GET", "Cache-Control: No-Cache")
    /**
     * Shared by setConfig, setDeviceToken and setEncryptedConfig. The RequestBody is sent exactly
     * as built, and Gson parses only the reply.
     */
    @POST("api/set_config")
    fun setConfig(@Body body: RequestBody): Observable<ConfigSetResponseObject>

    /**
     * With no Content-Type header listed here, the Gson converter's JSON content type applies to
     * TokenBody.
     */
    @Headers("Accept: Application/Json", "Cache-Control: No-Cache")
    @POST
    fun getToken(
        @Body body: TokenBody,
        @Header("session-id") sessionId: String,
        @Url url: String
    ): Observable<TokenGetResponseObject>

    @GET
    fun pingNetwork(
        @Url url:String):Observable<String>

    @GET
    fun checkDeviceAssociation(
            @Url url: String,
            @Header("session-id") sessionId: String
    ): Observable<DeviceAssociationCheckResponse>

    @Headers ("Accept: Application/Json", "Content-Type: text/plain", "Access-Control-Allow-Methods: GET", "Cache-Control: No-Cache")
    @POST("api/end_config")
    fun endConfig(@Body body: RequestBody): Observable<EndConfigResponseObject>
}
