/*
 * Declares the Retrofit endpoints for connected-platform sign-in and config, and each one returns
 * an RxJava Observable. Relative paths resolve against the base URL of the Retrofit instance that
 * builds the proxy. The session id travels as a header, spelled session-id or Session-Id, which is
 * the same header because HTTP header names are case-insensitive. Connect and logout take a full
 * @Url in place of a path, so they can reach a host other than the base.
 */
package zalratix.android.connectedPlatforms.connectedPlatformsApis

import io.reactivex.Observable

import zalratix.android.wifiNative.wifiNativeApi.ConfigGetObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface ConnectedPlatformsApiInterface {

    /*
     *Get app-to-app URLs for iOS and Android
     */
    @GET("AppToApp/urls")
    fun getAppToAppUrls(
        @Header("session-id")
        sessionId: String
    ): Observable<AppToAppUrls>

    /*
     *Get auth code for the AppFlip link flow
     */
    @POST("Appflip/authorize")
    fun appFlipAuthorize(
        @Header("session-id")
        sessionId: String,
        @Body
        body: AppFlipPostBody
    ): Observable<AppFlipAuthorizeObject>

    /*
     *Send auth code, scope and state to the server
     */
    @POST("AppToApp/authorize")
    fun authorize(
        @Header("session-id")
        sessionId: String,
        @Body
        body: AuthorizeRequestBody
    ): Observable<AuthorizeRequestResponse>


    /*
     *Get config from the server
     */
    @GET("api/get_config")
    @Headers(
        "Accept: Application/Json",
        "Content-Type: text/plain",
        "Access-Control-Allow-Methods: GET",
        "Cache-Control: No-Cache"
    )
    /**
     * These static headers go out on every call, and no session header is attached.
     */
    fun getConfig(): Observable<ConfigGetObject>

    /**
     * The two connect overloads differ only in the refreshToken header, and the wrapper picks one
     * by whether a token is present.
     */
    @POST
    fun connect(
        @Url
        url: String,
        @Header("Session-Id")
        sessionId: String,
        @Header("refreshToken")
        refreshToken: String
    ): Observable<ConnectedPlatformConnectResponse>

    @POST
    fun connect(
        @Url
        url: String,
        @Header("Session-Id")
        sessionId: String
    ): Observable<ConnectedPlatformConnectResponse>

    /**
     * Gson must be able to read the reply body as a bare JSON boolean.
     */
    @GET
    fun logout(
        @Url
        url: String,
        @Header("Session-Id")
        sessionId: String
    ): Observable<Boolean>
}
