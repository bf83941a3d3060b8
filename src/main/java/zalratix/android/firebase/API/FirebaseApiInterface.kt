/*
 * Declares the Retrofit endpoint that posts a user's notification token: id fills the {id} path
 * segment, the token object becomes the body, and session goes in the session-id header.
 */
package zalratix.android.firebase.API

import io.reactivex.Observable

import zalratix.android.firebase.Objects.CreateNotificationTokenResponse
import zalratix.android.firebase.Objects.SerializedNotificationToken

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface FirebaseApiInterface {

    @POST("user/{id}/notificationToken")
    fun createNotificationToken(@Path(value = "id") id: String, @Body serializedToken: SerializedNotificationToken, @Header("session-id") session: String): Observable<CreateNotificationTokenResponse>
}
