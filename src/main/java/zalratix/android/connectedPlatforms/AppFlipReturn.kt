/*
 * Acts as the target of an app-to-app account linking request. It reads the stored session and
 * token, then checks the caller's client id and the signing certificate fingerprint of the calling
 * package, and only then calls connect on the API. On success it opens
 * ConnectedPlatformPermissionsActivity with request code 7163. onActivityResult passes the
 * authorization code or error back to the caller, logs out any session created along the way, and
 * sends a refresh request. Every rejection goes through handleAppFlipError, which returns result
 * code -2 and finishes.
 */
package zalratix.android.connectedPlatforms

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.functions.Consumer

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import zalratix.android.R
import zalratix.android.WebviewSingletonMethods
import zalratix.android.connectedPlatforms.connectedPlatformsApis.ConnectedPlatformConnectResponse
import zalratix.android.connectedPlatforms.connectedPlatformsApis.ConnectedPlatformsApi

class AppFlipReturn: AppCompatActivity() {
    /**
     * Set only when connect returns a session id different from the stored one; onActivityResult
     * then logs that session out once the flow ends.
     */
    var isNewSession = false
    var sessionId = ""
    var refreshToken = ""
    var api = ConnectedPlatformsApi()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_app_flip_return)
        WebviewSingletonMethods.init(this)
        sessionId = WebviewSingletonMethods.getSession()
        refreshToken = WebviewSingletonMethods.getToken()

        // Both extras are passed unchanged to the permissions activity; either may be null if the
        // caller did not send it.
        val callerAppClientId = intent.getStringExtra("CLIENT_ID");
        val callerAppRedirectUrl = intent.getStringExtra("REDIRECT_URI");

        // Both conditions must hold, and && short-circuits, so the certificate is inspected only
        // after the client id matches exactly.
        val isValidAppFlipGoogle = callerAppClientId == "GOOGLE_APP_FLIP_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com" &&
                                    verifyFingerprint("com.google.android.googlequicksearchbox", "F0:FD:6C:5B:41:0F:25:CB:25:C3:B5:33:46:C8:97:2F:AE:30:F8:EE:74:11:DF:91:04:80:AD:6B:2D:60:DB:83", "SHA-256")
        if(isValidAppFlipGoogle) {
            api.connect(sessionId, refreshToken).subscribe(
                    Consumer<ConnectedPlatformConnectResponse> { response ->
                        if (response.error != null) {
                            // Arguments are (errorCode, errorType): type 4 marks an error inside
                            // the response, type 5 a failed call or a rejected caller.
                            handleAppFlipError(1, 4)
                        } else {
                            // A replaced session is stored in the singleton and flagged so it can
                            // be logged out after the permissions screen returns.
                            if (sessionId != response.sessionId) {
                                WebviewSingletonMethods.setSession(response.sessionId)
                                sessionId = response.sessionId
                                isNewSession = true
                            }
                            val intent = Intent(this, ConnectedPlatformPermissionsActivity::class.java)
                                    .putExtra("sessionId", sessionId)
                                    .putExtra("platform", "appFlipGoogle")
                                    .putExtra("CLIENT_ID", callerAppClientId)
                                    .putExtra("REDIRECT_URI", callerAppRedirectUrl)
                            // 7163 is the request code onActivityResult matches on.
                            startActivityForResult(intent, 7163)
                        }
                    },
                    Consumer<Throwable> { error ->
                        // toString, as the message may be null
                        Log.e("APP_FLIP_RETURN_ERROR", error.toString())
                        handleAppFlipError(1, 5)
                    }
            )
        } else {
            handleAppFlipError(1, 5)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 7163) {
            if (resultCode == Activity.RESULT_OK) {
                // On success the caller receives only the authorization code, under the same extra
                // name.
                val authorizationCode = data!!.getStringExtra("AUTHORIZATION_CODE")
                val returnIntentToCaller = Intent()
                returnIntentToCaller.putExtra("AUTHORIZATION_CODE", authorizationCode)
                setResult(Activity.RESULT_OK, returnIntentToCaller)
                finish()
            }
            // This is a separate if, not an else, so every result still reaches the logout and
            // refresh below. -2 is the code handleAppFlipError uses, and a missing extra defaults
            // to 1.
            if (resultCode == Activity.RESULT_CANCELED || resultCode == -2) {
                val errorType = data!!.getIntExtra("ERROR_TYPE", 1)
                val errorCode = data.getIntExtra("ERROR_CODE", 1)
                handleAppFlipError(errorCode, errorType);
            }
            // if we created new session
            if(isNewSession) {
                api.logout(sessionId)
            }
            WebviewSingletonMethods.sendRefreshRequest();
        }
    }

    /**
     * Fills a result intent with type, code and a fixed description, then calls finish so the
     * caller receives result code -2 right away.
     */
    private fun handleAppFlipError(errorCode: Int, errorType: Int) {
        val returnIntentToCaller = Intent()
        returnIntentToCaller.putExtra("ERROR_TYPE", errorType)
        returnIntentToCaller.putExtra("ERROR_CODE", errorCode)
        returnIntentToCaller.putExtra("ERROR_DESCRIPTION", "Invalid Request")
        setResult(-2, returnIntentToCaller)
        finish()
    }


    /**
     * callingActivity is non-null only when this activity was started for a result, so any other
     * launch returns false. The digest covers the full encoded certificate, and each byte becomes
     * two uppercase hex digits joined by colons: bytes 0x0A, 0xFF give "0A:FF", and SHA-256 yields
     * 32 pairs. The comparison is exact and case-sensitive.
     */
    private fun verifyFingerprint(packageName: String, knownFingerprint: String, algorithm: String): Boolean {
        var isVerified = false
        val packageNameCaller = this.callingActivity
        if (packageNameCaller != null) {
            val caller = packageNameCaller.packageName
            if (caller != null && packageName == caller) {
                val isFingerprintMatch: Boolean
                val packageInfo = this.packageManager.getPackageInfo(caller, PackageManager.GET_SIGNATURES)

                val signatures = packageInfo.signatures
                // Only the first signature in the array is checked.
                val cert = signatures[0].toByteArray()
                val input = ByteArrayInputStream(cert)
                val cf = CertificateFactory.getInstance("X509")
                val c = cf.generateCertificate(input) as X509Certificate
                val md = MessageDigest.getInstance(algorithm)
                val publicKey = md.digest(c.encoded)
                val fingerPrint = publicKey.joinToString(":") { String.format("%02X", it) }
                isFingerprintMatch = knownFingerprint == fingerPrint
                isVerified = true && isFingerprintMatch
            }
        }
        return isVerified
    }
}
