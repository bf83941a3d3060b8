/*
 * Wraps one Retrofit client that reaches both the device's local HTTP server and cloud endpoints,
 * and returns RxJava Observables. The init block builds a Gson-backed Retrofit instance and its
 * WifiNativeApiInterface proxy, and every method shares that proxy. Device calls use relative
 * paths off the base URL, while cloud calls pass absolute URLs through serverUrl. Every method
 * subscribes on the IO scheduler and delivers on the Android main thread, and no request is sent
 * until a caller subscribes.
 */
package zalratix.android.wifiNative.wifiNativeApi

import zalratix.android.serverUrl
import android.os.Build

import com.google.gson.GsonBuilder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class WifiNativeApi {

    /**
     * Relative paths in WifiNativeApiInterface resolve against this base after it passes through
     * serverUrl, and Retrofit rejects a base URL that does not end in a slash.
     */
    private val baseUrl = "http://192.168.123.1/"

    var requester: Retrofit
    var wifiNativeApiInterface: WifiNativeApiInterface

    init {
        // Lenient parsing lets Gson accept input that strict JSON rejects, such as unquoted names
        // or unquoted strings.
        val gson = GsonBuilder()
                .setLenient()
                .create()

        requester = Retrofit.Builder()
                .baseUrl(serverUrl(baseUrl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        wifiNativeApiInterface = requester.create(WifiNativeApiInterface::class.java)
    }

    fun getConfig(): Observable<ConfigGetObject> {
        // Runs the request on the IO scheduler and hands the parsed config to the main thread.
        return wifiNativeApiInterface.getConfig().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Builds a plain-text body of the form ssid=...&pw=...&token=... and posts it to
     * api/set_config. The SSID and password are percent-encoded as UTF-8, so & or = inside them
     * cannot split fields. For example, the SSID "a b&c" becomes "a+b%26c". The token is appended
     * as given.
     */
    fun setConfig(ssid: String, password: String, token: String): Observable<ConfigSetResponseObject> {
        val body :RequestBody
        // Both branches build the same body and differ only in how the charset name UTF-8 is
        // obtained for URLEncoder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
             body = RequestBody.create(
                MediaType.parse("text/plain"),"ssid=" + URLEncoder.encode(ssid, StandardCharsets.UTF_8.displayName()) + "&pw=" + URLEncoder.encode(password, StandardCharsets.UTF_8.displayName()) + "&token=" + token)
        }
        else
            body = RequestBody.create(
                MediaType.parse("text/plain"),"ssid=" + URLEncoder.encode(ssid, StandardCharsets.UTF_8.toString()) + "&pw=" + URLEncoder.encode(password, StandardCharsets.UTF_8.toString()) + "&token=" + token)

        return wifiNativeApiInterface.setConfig(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Posts only token=... to the same set_config endpoint that setConfig uses, with no SSID or
     * password fields.
     */
    fun setDeviceToken(token: String): Observable<ConfigSetResponseObject> {
        val body: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"),"token=" + token)

        return wifiNativeApiInterface.setConfig(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Gson writes TokenBody as JSON and the session id goes in the session-id header. The absolute
     * URL from serverUrl replaces the base URL for this call only.
     */
    fun getToken(sessionId:String, locationId: Int): Observable<TokenGetResponseObject> {

        val body = TokenBody(locationId)
        return wifiNativeApiInterface.getToken(body, sessionId, serverUrl("https://cloud.example/api/device/associate")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Plain GET to the cloud ping URL, whose reply the lenient Gson converter turns into a String.
     */
    fun pingNetwork(): Observable<String> {
        return wifiNativeApiInterface.pingNetwork(serverUrl("https://cloud.example/api/ping")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The token id goes straight into the check path; for example, tokenId 42 yields
     * .../associate/42/check. The session id is sent as a header.
     */
    fun checkDeviceAssociation(tokenId: Int, sessionId: String): Observable<DeviceAssociationCheckResponse>
    {
        return wifiNativeApiInterface.checkDeviceAssociation(
            serverUrl("https://cloud.example/api/device/associate/$tokenId/check"),
            sessionId
        ).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        )
    }

    /**
     * Sends the literal text EndApMode=true as a raw body rather than serializing EndConfigObject.
     */
    fun endConfig(): Observable<EndConfigResponseObject>
    {
        val body: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"),"EndApMode=true")

        return wifiNativeApiInterface.endConfig(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Works like setConfig, but the password field is named pwx and carries encryptedPassword,
     * percent-encoded the same way. The token is again appended unencoded. The declared exception
     * comes from the signature of URLEncoder.encode.
     */
    @Throws(UnsupportedEncodingException::class)
    fun setEncryptedConfig(ssid: String, encryptedPassword: String, token: String): Observable<ConfigSetResponseObject> {
        val body :RequestBody
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            body = RequestBody.create(
                MediaType.parse("text/plain"),"ssid=" + URLEncoder.encode(ssid, StandardCharsets.UTF_8.displayName()) + "&pwx=" + URLEncoder.encode(encryptedPassword, StandardCharsets.UTF_8.displayName()) + "&token=" + token)
        }
        else
            body = RequestBody.create(
                MediaType.parse("text/plain"),"ssid=" + URLEncoder.encode(ssid, StandardCharsets.UTF_8.toString()) + "&pwx=" + URLEncoder.encode(encryptedPassword, StandardCharsets.UTF_8.toString()) + "&token=" + token)

        return wifiNativeApiInterface.setConfig(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }


}
