/*
 * Wraps the Retrofit connected-platform endpoints so that each call runs its request on the RxJava
 * io scheduler and delivers results on the Android main thread. The init block builds one lenient
 * Gson instance, one Retrofit client and the interface proxy, and every method reuses them.
 * Relative endpoints resolve against the base URL returned by serverUrl. Connect and logout
 * instead pass their own full URL through serverUrl.
 */
package zalratix.android.connectedPlatforms.connectedPlatformsApis

import zalratix.android.serverUrl
import com.google.gson.GsonBuilder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ConnectedPlatformsApi {

    var requester: Retrofit
    var connectedPlatformsApi: ConnectedPlatformsApiInterface

    init {

        // Lenient mode lets Gson accept JSON it would otherwise reject, such as unquoted names.
        val gson = GsonBuilder()
            .setLenient()
            .create()

        // Retrofit rejects a base URL without a trailing slash, so the result of serverUrl must
        // keep it.
        requester = Retrofit.Builder()
            .baseUrl(serverUrl("https://auth.platform.example/api/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

        connectedPlatformsApi = this.requester.create(ConnectedPlatformsApiInterface::class.java)

    }

    fun getAppToAppUrls(sessionId: String): Observable<AppToAppUrls> {
        // No request is sent until a caller subscribes.
        return connectedPlatformsApi.getAppToAppUrls(sessionId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun appFlipAuthorize(sessionId: String, clientId: String, scope: String): Observable<AppFlipAuthorizeObject> {
        val body = AppFlipPostBody(clientId, scope)
        return connectedPlatformsApi.appFlipAuthorize(sessionId, body).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun authorize(
        sessionId: String,
        state: String?,
        code: String?,
        scope: String?
    ): Observable<AuthorizeRequestResponse> {
        // Arguments go in as code, scope, state, which is not the order of this method's
        // parameters.
        val body = AuthorizeRequestBody(code, scope, state)
        return connectedPlatformsApi.authorize(sessionId, body).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun connect(sessionId: String, refreshToken: String): Observable<ConnectedPlatformConnectResponse> {
        // Without a refresh token, the overload that lacks that header is used, so only Session-Id
        // is sent.
        return if (refreshToken != "") {
            connectedPlatformsApi.connect(serverUrl("https://platform.example/api/connect"), sessionId, refreshToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else {
            connectedPlatformsApi.connect(serverUrl("https://platform.example/api/connect"), sessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Uses the same URL as connect, but the interface issues a GET here instead of a POST.
     */
    fun logout(sessionId: String): Observable<Boolean> {
        return connectedPlatformsApi.logout(serverUrl("https://platform.example/api/connect"), sessionId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
