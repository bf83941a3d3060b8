/*
 * Builds a Retrofit client for the notification-token endpoint and wraps its one call so the
 * request runs on an IO thread while results arrive on the Android main thread. The session id
 * given to the constructor is sent with every request.
 */
package zalratix.android.firebase.API

import zalratix.android.serverUrl
import com.google.gson.GsonBuilder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import zalratix.android.firebase.Objects.CreateNotificationTokenResponse
import zalratix.android.firebase.Objects.SerializedNotificationToken

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class FirebaseApi(sessionId: String) {
    var session = sessionId
    val BASE_URL = "https://smarthome.example/api/"
    var requester: Retrofit
    var firebaseApi: FirebaseApiInterface

    init {
        val gson = GsonBuilder().setLenient().create()

        // The base URL goes through serverUrl before use, and the lenient Gson instance accepts
        // slightly malformed JSON in responses.
        requester = Retrofit.Builder()
                .baseUrl(serverUrl(BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        firebaseApi = requester.create(FirebaseApiInterface::class.java)
    }

    /**
     * Wraps the raw token in SerializedNotificationToken to form the JSON body. No request is sent
     * until the caller subscribes.
     */
    fun createNotificationToken(userId: String, token: String): Observable<CreateNotificationTokenResponse> {
        return this.firebaseApi.createNotificationToken(userId, SerializedNotificationToken(token), this.session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
