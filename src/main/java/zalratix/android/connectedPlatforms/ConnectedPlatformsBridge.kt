/*
 * Exposes two @JavascriptInterface methods to WebView page script, each starting a linking flow
 * from a session id the page passes in.
 */
package zalratix.android.connectedPlatforms

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

import zalratix.android.WebviewSingletonMethods

class ConnectedPlatformsBridge (private val mContext: Context){

    @JavascriptInterface
    fun appToAppAlexa(sessionId: String) {
        // Only the extras that Alexa's path reads are added; CLIENT_ID is omitted.
        val intent = Intent(mContext, ConnectedPlatformPermissionsActivity::class.java)
                .putExtra("sessionId", sessionId)
                .putExtra("platform", "appToAppAlexa")

        ContextCompat.startActivity(mContext, intent, null)
    }

    @JavascriptInterface
    fun appFlipGoogle(sessionId: String) {
        // This path bypasses the permissions activity, so the session is stored here instead.
        WebviewSingletonMethods.setSession(sessionId)
        val url: String = "https://madeby.google.com/home-app/?deeplink=setup/ha_linking?agent_id=" + "YOUR_AGENT_ID"
        val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        ContextCompat.startActivity(mContext, intent, null)
    }

}
