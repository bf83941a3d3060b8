/*
 * Runs the last step of a Wi-Fi provisioning flow. It sends the chosen network name, password and
 * token (or only the token) to the device, releases the process from the device's network, and
 * polls until the device is confirmed associated. Control runs from onViewCreated to
 * setDeviceConfig, then setConfigRequestOkCallback, disconnectFromDevice, a pokeNetwork loop until
 * "pong", a verifyDeviceIsConnected loop until confirmed, and finally onWifiInstallationDone. Each
 * failed step is retried after 2000 ms on a fresh Timer, and onDestroy cancels the latest timers
 * and disposes every pending request. Separately, a hidden WebView loads a local script that
 * encrypts the entered password into encryptedPassword.
 */
package zalratix.android.wifiNative

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import io.reactivex.disposables.CompositeDisposable

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

import zalratix.android.R
import zalratix.android.successfulPassword
import zalratix.android.successfulSsid
import zalratix.android.wifiNative.wifiNativeApi.ConfigSetResponseObject
import zalratix.android.wifiNative.wifiNativeApi.WifiNativeApi

class WifiSetConfigAndWaitForResponse : Fragment() {
  val wifiNativeApi = WifiNativeApi()
  lateinit var nativeActivity: WifiNative
  lateinit var xteaWebView: WebView
  /**
   * An empty value means the password is not encrypted yet, so xteaEvaluateAndWait runs the script
   * only while this is empty.
   */
  private var encryptedPassword = ""
  /**
   * When true, the encryption callback calls setDeviceConfig as soon as encryptedPassword is
   * filled.
   */
  private var encryptedPasswordNotReady = false

  /**
   * Each retry builds a new Timer and stores it here, so these fields hold only the most recent
   * timer for onDestroy to cancel.
   */
  lateinit var timer: Timer
  private lateinit var timerTask: TimerTask
  private lateinit var verifyTimer: Timer
  private lateinit var verifyTimerTask: TimerTask
  private lateinit var setConfigTimer: Timer
  private lateinit var setConfigTimerTask: TimerTask
  private var setOnlyToken = false
  private var usePreviousConfig = false
  /**
   * Holds whether the configuration should be sent when the view is created.
   */
  private var deviceConfigurable = false
  // Answers that arrive once the screen is destroyed are dropped.
  private val requests = CompositeDisposable()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Only a fresh creation sets this, so a fragment recreated from saved state does not send the
    // configuration again.
    if (savedInstanceState == null)
      deviceConfigurable = true
  }

  override fun onDestroy() {
    // The lateinit timers exist only after a retry has been scheduled, and touching an
    // uninitialized one would throw.
    if (this::timer.isInitialized) {
      timer.cancel()
    }
    if (this::verifyTimer.isInitialized) {
      verifyTimer.cancel()
    }
    if (this::setConfigTimer.isInitialized) {
      setConfigTimer.cancel()
    }
    requests.dispose()
    super.onDestroy()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    var view = inflater.inflate(R.layout.fragment_wifi_set_config_and_wait_for_response, container, false)
    // If there are no arguments, both flags stay false and the full configuration path is used.
    arguments?.let {
      setOnlyToken = it.getBoolean("setOnlyToken", false)
      usePreviousConfig = it.getBoolean("usePreviousConfig", false)
    }
    return view
  }

  override fun onResume() {
    // This flag is set in onWifiInstallationDone on Android 9 before the data settings screen
    // opens, so returning from that screen shows the success state again.
    if (nativeActivity.goToReconnectLte) {
      onWifiInstallationDone()
    }
    super.onResume()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The cast throws if the hosting activity is not WifiNative.
    nativeActivity = activity as WifiNative
    // Inject xtea script in the webview
    xteaWebView = WebView(nativeActivity)
    val webSettings = xteaWebView.settings
    webSettings.javaScriptEnabled = true
    xteaWebView.loadUrl("file:///android_asset/xtea_script/index.html")
    // Password encryption resumes at onPageFinished
    xteaWebView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView?, url: String?) {
        Log.i("xtea", "Loading completed")
        super.onPageFinished(view, url)
        // A progress of 100 means the page is fully loaded; otherwise encryption is retried after
        // 500 ms.
        if(xteaWebView.progress == 100) {
          xteaEvaluateAndWait(xteaWebView, nativeActivity.enteredPassword)
        } else {
          Handler().postDelayed({
            xteaEvaluateAndWait(xteaWebView, nativeActivity.enteredPassword)
          }, 500)
        }
      }
    }
    if (deviceConfigurable)
      setDeviceConfig()
  }

  // This function is necessary because of android webview's cumbersome asynchronous nature
  fun xteaEvaluateAndWait(xteaWebview: WebView, password: String){
    // Keeps polling every 500 ms until the page reports full progress.
    if (xteaWebview.progress == 100) {
      if (encryptedPassword == "") {
        // JSONObject.quote turns the password into a JavaScript string literal, so pass"1 becomes
        // "pass\"1". The result comes back JSON-encoded, and the substring strips its outer
        // quotes, turning "abc" into abc.
        xteaWebview.evaluateJavascript("xtea.encrypt(" + JSONObject.quote(password) + ")") {
          Log.i("xtea", it)
          encryptedPassword = it.substring(1, it.length - 1)
          if (encryptedPasswordNotReady)
            setDeviceConfig()
        }
      }
    } else {
      Handler().postDelayed({
        xteaEvaluateAndWait(xteaWebView, nativeActivity.enteredPassword)
      }, 500)
    }
  }

  private fun setConfigTokenOnlyRequestOkCallback(result: ConfigSetResponseObject) {
    if (result.success) {
      // Whether endConfig succeeds, fails or errors, the original token result is always passed on
      // to setConfigRequestOkCallback.
      requests.add(wifiNativeApi.endConfig().subscribe({response -> if(response.success){
        setConfigRequestOkCallback(result)
      } else {
        setConfigRequestOkCallback(result)
      }}, {setConfigRequestOkCallback(result)}))
    } else {
      // A failed token-only set shows this dialog and schedules no retry.
      AlertDialog.Builder(nativeActivity)
        .setTitle("Set Configuration Error")
        .setMessage("Error while setting the device configuration.")
        .setNeutralButton("OK") { _, _ ->
        }
        .setIcon(android.R.drawable.ic_dialog_info)
        .show()
    }
  }

  fun setConfigRequestOkCallback(result: ConfigSetResponseObject) {
    // Success moves on to releasing the network, and failure schedules a full resend.
    if (result.success) {
      disconnectFromDevice()
    } else {
      setConfigRequestErrorCallback()
    }
  }

  fun setConfigRequestErrorCallback() {
    // The TimerTask runs on this Timer's own thread, not the main thread.
    setConfigTimer = Timer()
    setConfigTimerTask = object : TimerTask() {
      override fun run() {
        setDeviceConfig()
      }
    }
    setConfigTimer.schedule(setConfigTimerTask, 2000)
  }

  private fun setDeviceConfig() {
    if (setOnlyToken) {
      requests.add(wifiNativeApi.setDeviceToken(nativeActivity.tokenResponse.token)
        .subscribe(
          {
            setConfigTokenOnlyRequestOkCallback(it)
          },
          {
            setConfigRequestErrorCallback()
          }
        ))
    } else {
      // Replaces the activity's network name and password with the last values that
      // verifyDeviceIsConnected recorded as successful.
      if (usePreviousConfig) {
        nativeActivity.selectedSsid = successfulSsid
        nativeActivity.enteredPassword = successfulPassword
      }
      val model = nativeActivity.deviceConfig.product.model.name
      val version = nativeActivity.deviceConfig.product.software.version
      // Drops the dots, so "1.2.3" becomes 123. Any other non-digit character makes toInt throw.
      val clearedVersion = version.replace(".", "").toInt()
      val selectedSsid = nativeActivity.selectedSsid
      val enteredPassword = nativeActivity.enteredPassword
      requests.add(wifiNativeApi.setConfig(
        selectedSsid,
        enteredPassword,
        nativeActivity.tokenResponse.token,
      )
        .subscribe (
          {
            setConfigRequestOkCallback(it)
          },
          {
            setConfigRequestErrorCallback()
          }
        ))
    }
  }

  private fun disconnectFromDevice() {
    // Before Q, the callback sits in networkCbBeforeQ; unregistering it needs Lollipop and
    // bindProcessToNetwork needs M. The !! throws if the callback is null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        nativeActivity.connectivityManager.unregisterNetworkCallback(nativeActivity.networkCbBeforeQ!!)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Passing null clears the process binding, so later requests use the default network
        // again.
        nativeActivity.connectivityManager.bindProcessToNetwork(null)
      }
      pokeNetwork()
    } else {
      nativeActivity.connectivityManager.unregisterNetworkCallback(nativeActivity.networkCb!!)
      nativeActivity.connectivityManager.bindProcessToNetwork(null)
      pokeNetwork()
    }
  }

  private fun pokeNetwork() {
    // Only the exact reply "pong" moves on to the association check; any other reply or an error
    // pings again after 2000 ms, with no limit.
    requests.add(wifiNativeApi.pingNetwork().subscribe(
      { response ->
        if (response == "pong") {
          verifyDeviceIsConnected()
        } else {
          if (this::timer.isInitialized) timer.cancel()
          pingDelay()
        }
      },
      {
        pingDelay()
      }
    ))
  }

  private fun pingDelay() {
    // Overwrites the field, so only this newest timer can be cancelled later.
    timer = Timer()
    timerTask = object : TimerTask() {
      override fun run() {
        pokeNetwork()
      }
    }
    timer.schedule(timerTask, 2000)
  }

  private fun verifyDelay() {
    verifyTimer = Timer()
    verifyTimerTask = object : TimerTask() {
      override fun run() {
        verifyDeviceIsConnected()
      }
    }
    verifyTimer.schedule(verifyTimerTask, 2000)
  }

  /**
   * Only confirmed == 1 ends the loop; any other value or an error checks again every 2000 ms,
   * with no attempt limit.
   */
  private fun verifyDeviceIsConnected() {
    val deviceId = nativeActivity.tokenResponse.id
    val sessionId = nativeActivity.sessionId
    requests.add(wifiNativeApi.checkDeviceAssociation(
      deviceId,
      sessionId
    ).subscribe(
      { response ->
        if (response.confirmed == 1) {
          // Stores these credentials so that a later run with usePreviousConfig can reuse them.
          successfulSsid = nativeActivity.selectedSsid
          successfulPassword = nativeActivity.enteredPassword
          onWifiInstallationDone()
        } else {
          verifyDelay()
        }
      },
      {
        verifyDelay()
      }
    ))
  }

  private fun onWifiInstallationDone() {
    // The view may be null here, and the safe calls then skip these updates.
    view?.findViewById<ConstraintLayout>(R.id.successDiv)?.visibility = View.VISIBLE
    view?.findViewById<ConstraintLayout>(R.id.checkAssociationDiv)?.visibility = View.GONE
    nativeActivity.findViewById<Button>(com.sinope.zalratix.android.R.id.nativeWifiNextButton)?.visibility = View.VISIBLE
    nativeActivity.findViewById<Button>(com.sinope.zalratix.android.R.id.nativeWifiCancelButton)?.text = getString(R.string.buttonInstallAnother)
    nativeActivity.progressFragment.setProgress(100)
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P) { // Limitation of Android 9.
      // A missing mobile_data setting reads as 0, which is treated the same as mobile data being
      // off and leads to the prompt to open data usage settings.
      if(Settings.Global.getInt(requireContext().contentResolver, "mobile_data", 0) == 0) {
        nativeActivity.goToReconnectLte = true
        AlertDialog.Builder(requireContext(), R.style.dialogTheme)
          .setTitle(getString(R.string.wifi_android_9_lte_success_title))
          .setMessage(getString(R.string.wifi_android_9_lte_success_message))
          .setPositiveButton(getText(R.string.wifi_android_9_lte_success_button)) { _, _ ->
              startActivity(android.content.Intent(android.provider.Settings.ACTION_DATA_USAGE_SETTINGS))
          }
          .setIcon(android.R.drawable.ic_dialog_info)
          .show()
      }
    }
  }
}
