/*
 * Runs a step-by-step Wi-Fi setup wizard as one activity, where the string in currentStep picks
 * which fragment fills fragment_container and how far the progress fragment reads. The Next button
 * advances through selectStep into setStep, while Back and Cancel go through onBackPressed, which
 * computes the previous step itself. On start, the activity checks the location permission and
 * then whether Wi-Fi is on. Fragments share state through its public fields: the chosen SSID, the
 * password, the session, the token and the device config. While SearchForDevice runs, a network
 * callback binds the whole process to the device's network, and destroyNetworkCallback undoes that
 * binding when the activity is destroyed.
 */
package zalratix.android.wifiNative

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import zalratix.android.MainActivity
import zalratix.android.R
import zalratix.android.wifiNative.wifiNativeApi.ConfigGetObject
import zalratix.android.wifiNative.wifiNativeApi.TokenGetResponseObject

class WifiNative : AppCompatActivity() {

    /**
     * Key matched by setStep's when; an unknown value falls into its else branch, which shows
     * ConfigureDevice at 0 percent.
     */
    var currentStep: String = "configureDevice"
    /**
     * Set to "valve" in onStart for two model codes and otherwise kept as "thermostat"; only a
     * valve gets the two-page configureDevice step.
     */
    var deviceType: String = "thermostat"
    lateinit var progressFragment: WifiProgress
    private lateinit var buttonFragment: Buttons
    private lateinit var wifiManager : WifiManager
    lateinit var connectivityManager : ConnectivityManager
    var selectedSsid: String = ""
    var enteredPassword: String = ""
    var sessionId: String = ""
    var locationId: Int = -1
    /**
     * Page within configureDevice, 1 or 2; only valves reach 2, and Back from page 2 sets it to 1
     * again.
     */
    var configDeviceStep: Int = 1
    var foundSSID: String = ""
    var manualConnection: Boolean = false
    /**
     * networkCb is unregistered on Android Q and later, and networkCbBeforeQ on older releases;
     * destroyNetworkCallback picks between them by SDK level.
     */
    var networkCb: NetworkCallbackCustom? = null
    var networkCbBeforeQ: ConnectivityManager.NetworkCallback? = null
    var goToReconnectLte: Boolean = false
    var lteDisabled: Boolean = false

    /**
     * IllegalArgumentException is swallowed because the callback may already be unregistered, for
     * example by NetworkCallbackCustom.onLost. Before Q the process is unbound on M and later even
     * when no callback was kept; from Q on it is unbound only if networkCb is set.
     */
    fun destroyNetworkCallback() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkCbBeforeQ != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCbBeforeQ!!)
                } catch (e: IllegalArgumentException) {}
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                connectivityManager.bindProcessToNetwork(null)
        } else {
            if(networkCb != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCb!!)
                } catch (e: IllegalArgumentException) {}
                connectivityManager.bindProcessToNetwork(null)
            }
        }
    }

    /**
     * bindProcessToNetwork is process-wide, so leaving it bound would keep routing the app's
     * traffic over the device network after the wizard closes.
     */
    override fun onDestroy() {
        destroyNetworkCallback()
        super.onDestroy()
    }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException; check
     * tokenIsInitialized first.
     */
    lateinit var tokenResponse : TokenGetResponseObject
    lateinit var deviceConfig: ConfigGetObject


    override fun onCreate(savedInstanceState: Bundle?) {
        this.setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wifi_native_main)

        setSupportActionBar(findViewById(R.id.toolbar))

        // These casts fail if the layout lacks these fragment ids or they hold other classes.
        buttonFragment = supportFragmentManager.findFragmentById(R.id.buttonsFragment) as Buttons
        progressFragment = supportFragmentManager.findFragmentById(R.id.progressFragment) as WifiProgress
        // On restore, the fragment manager brings back the shown step's fragment, so adding
        // ConfigureDevice again would stack a second fragment; note that this early return also
        // skips the navigation bar colour.
        if (findViewById<View?>(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorNavigationBar);

        setSupportActionBar(findViewById(R.id.toolbar))
        val firstFragment = ConfigureDevice()
        // Added without a back stack entry, so this first page is the base the later replace calls
        // sit on.
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, firstFragment).commit()

    }

    /**
     * Raw model code from the intent; deviceType is the category derived from it.
     */
    var type: String = "thermostat"
    override fun onStart() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener{onBackPressed()}
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow)
        }
        setTitle("Wifi Installation")

        // The sessionId and deviceType extras are required: a missing one throws
        // NullPointerException through the !! operator. A missing locationId gives -1.
        sessionId = intent.getStringExtra("sessionId")!!
        locationId = intent.getIntExtra("locationId", -1)
        type = intent.getStringExtra("deviceType")!!
        wifiManager = applicationContext!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager = applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any model code other than these two leaves deviceType at its "thermostat" default.
        if(type == "VA4200WZ" || type == "VA4220WF") {
            deviceType = "valve"
        }
        super.onStart()

        val nextButton = findViewById<Button>(R.id.nativeWifiNextButton)
        nextButton.setOnClickListener { onNextClick() }

        val cancelButton = findViewById<Button>(R.id.nativeWifiCancelButton)
        cancelButton.setOnClickListener { onCancelClick() }

        // currentStep lives in a field, so an onStart after onStop shows the buttons for the step
        // the user was on, not the first one.
        buttonFragment.setStep(currentStep)

        // A denied permission leads to a request whose answer arrives in
        // onRequestPermissionsResult; a granted one goes straight on to the Wi-Fi check.
        checkLocationPermission()

    }

    /**
     * Maps currentStep to a new fragment and a progress percentage, for example "networkPassword"
     * gives WifiPassword at 60. Three steps share WifiSetConfigAndWaitForResponse and differ only
     * by the argument flags set below.
     */
    fun setStep() {
        val nextFragment: Fragment = when(currentStep) {
            "wifiSelection" -> {
                progressFragment.setProgress(50)
                WifiSelection()
            }
            "searchForDevice" -> {
                progressFragment.setProgress(25)
                SearchForDevice()
            }
            "wifiSetConfigAndWaitForResponse" -> {
                progressFragment.setProgress(75)
                WifiSetConfigAndWaitForResponse()
            }
            "reconnectToNetwork" -> {
                progressFragment.setProgress(80)
                ReconnectToNetwork()
            }
            "wifiSetPreviousConfig" -> {
                progressFragment.setProgress(75)
                WifiSetConfigAndWaitForResponse()
            }
            "configureDevice" -> {
                progressFragment.setProgress(0)
                ConfigureDevice()
            }
            "networkPassword" -> {
                progressFragment.setProgress(60)
                WifiPassword()
            }
            "wifiSetConfigOnlyToken" -> {
                progressFragment.setProgress(75)
                WifiSetConfigAndWaitForResponse()
            }
            "connectionFailed" -> {
                progressFragment.setProgress(100)
                ConnectionFailed()
            }
            else -> {
                progressFragment.setProgress(0)
                ConfigureDevice()
            }
        }
        // The plain "wifiSetConfigAndWaitForResponse" step gets no arguments, so the fragment sees
        // neither flag.
        if(currentStep == "wifiSetConfigOnlyToken") {
            val bundle = Bundle()
            bundle.putBoolean("setOnlyToken", true)
            nextFragment.arguments = bundle
        } else if(currentStep == "wifiSetPreviousConfig") {
            val bundle = Bundle()
            bundle.putBoolean("usePreviousConfig", true)
            nextFragment.arguments = bundle
        }

        // The reconnect step hides the up arrow; every other step shows it again, and the else
        // branch assumes an action bar was set in onCreate or onStart.
        if(currentStep == "reconnectToNetwork" && supportActionBar != null) {
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(false)
                setDisplayShowHomeEnabled(false)
            }
        } else {
            supportActionBar!!.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
                setHomeAsUpIndicator(R.drawable.ic_arrow)
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, nextFragment)
        // onBackPressed does not call super, so these entries are not popped by Back; the previous
        // step is recomputed and shown with a fresh replace.
        transaction.addToBackStack(null)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // commit throws IllegalStateException once the activity state is saved, so then the step
        // is committed anyway, and that change can be lost if the activity is later restored.
        if (!supportFragmentManager.isStateSaved) {
            transaction.commit()
        } else {
            transaction.commitAllowingStateLoss()
        }

        buttonFragment.setStep(currentStep)
    }

    /**
     * On the final or failed steps, Next returns to MainActivity with fromWifi=true;
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and clears the activities above it.
     */
    private fun onNextClick() {
        if(currentStep == "connectionFailed" || currentStep == "wifiSetConfigAndWaitForResponse" || currentStep == "wifiSetConfigOnlyToken" || currentStep == "wifiSetPreviousConfig") {
            val returnIntent = Intent(this.baseContext, MainActivity::class.java)
            returnIntent.putExtra("fromWifi", true)
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(returnIntent)
            finish()
        } else {
            selectStep()
        }
    }

    private fun onCancelClick() {
        onBackPressed()
    }

    /**
     * Lets step fragments block Next until their input is valid.
     */
    fun setButtonIsDisabled(isDisabled: Boolean) {
        if(isDisabled) {
            buttonFragment.disableNextButton()
        } else {
            buttonFragment.enableNextButton()
        }
    }

    /**
     * Forward order is configureDevice, then searchForDevice, wifiSelection, networkPassword and
     * wifiSetConfigAndWaitForResponse. For a valve on page 1, the first Next only moves to page 2
     * and shows ConfigureDevice again, and the second Next reaches searchForDevice. Other steps
     * keep their value, but setStep still shows a new instance of their fragment.
     */
    fun selectStep() {
        when (currentStep) {
            "wifiSelection" -> {
                currentStep = "networkPassword"
            }
            "searchForDevice" -> {
                currentStep = "wifiSelection"
            }
            "configureDevice" -> {
                if (deviceType == "valve" && configDeviceStep == 1) {
                    configDeviceStep = 2
                    currentStep = "configureDevice"
                } else {
                    currentStep = "searchForDevice"
                }
            }
            "networkPassword" -> {
                currentStep = "wifiSetConfigAndWaitForResponse"
            }
            else -> {
            }
        }
        setStep()
    }

    /**
     * Request code 123 must match the case handled in onRequestPermissionsResult.
     */
    private fun checkLocationPermission() {
        val checkPermissionLocation: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if(checkPermissionLocation == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 123)
        } else {
            checkWifiActivated()
        }
    }

    /**
     * Only prompts the user: returning from settings does not recheck, and the wizard goes on
     * whether or not Wi-Fi was turned on.
     */
    private fun checkWifiActivated() {
        if(!wifiManager.isWifiEnabled) {
            AlertDialog.Builder(this, R.style.dialogTheme)
                .setTitle(getText(R.string.wifi_enable_modal_title))
                .setMessage(getText(R.string.wifi_enable_modal_text))
                .setNeutralButton("OK") { dialog, which ->
                    startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                }
                .setIcon(android.R.drawable.ic_dialog_info)
                .show()
        }
    }

    /**
     * A denial shows a dialog whose OK button closes the wizard; a grant, or empty result arrays
     * from an interrupted request, goes on to the Wi-Fi check.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            123 -> {
                if(permissions.isNotEmpty() && permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    AlertDialog.Builder(this, R.style.dialogTheme)
                        .setTitle(getText(R.string.location_permission_required_modal_title))
                        .setMessage(getText(R.string.location_permission_required_modal_text))
                        .setNeutralButton("OK") { dialog, which ->
                            finish()
                        }
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show()
                } else {
                    checkWifiActivated()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Reuses the same intent, so the new instance gets the same extras but starts again at
     * configureDevice.
     */
    fun restartActivity() {
        val intent = intent
        finish()
        startActivity(intent)
    }

    /**
     * On configureDevice page 1, Back finishes the activity, and the empty previousStep stops
     * setStep from running; on page 2 it goes to page 1. networkPassword goes to wifiSelection,
     * and every other step, including wifiSelection and searchForDevice, jumps to
     * reconnectToNetwork. The initial "null" is always overwritten.
     */
    override fun onBackPressed() {
        var previousStep = "null"
        when (currentStep) {
            "configureDevice" -> {
                if(configDeviceStep == 1) {
                    previousStep = ""
                    finish()
                } else {
                    configDeviceStep = 1
                    previousStep = currentStep
                }
            }
            "networkPassword" -> {
                previousStep = "wifiSelection"
            }
            else -> {
                previousStep = "reconnectToNetwork"
            }
        }
        if(previousStep != "") {
            currentStep = previousStep
            setStep()
        }
    }

    /**
     * Lets fragments test the lateinit token without risking an exception.
     */
    fun tokenIsInitialized(): Boolean {
        return ::tokenResponse.isInitialized
    }

    /**
     * Reports connection events on the device network to the SearchForDevice fragment, reaching
     * the activity through its nativeActivity. On M and later, onAvailable binds the process so
     * the app's sockets use that network before the fragment is told.
     */
    class NetworkCallbackCustom(ctx: SearchForDevice, cm: ConnectivityManager): ConnectivityManager.NetworkCallback() {

        val context = ctx
        private val connManager = cm

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connManager.bindProcessToNetwork(network)
            }
            context.onConnectionToDevice(context.nativeActivity)
        }
        /**
         * Unbinds and unregisters both this callback and the activity's networkCb; when they are
         * the same object, the second unregister raises IllegalArgumentException, which is
         * swallowed. Failure is reported only while still on searchForDevice, so a loss during
         * later steps does not send the wizard back.
         */
        override fun onUnavailable() {
            super.onUnavailable()
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connManager.bindProcessToNetwork(null)
            }
            try {
                connManager.unregisterNetworkCallback(this)
            } catch (e: IllegalArgumentException) {}
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connManager.bindProcessToNetwork(null)
            }
            try {
                connManager.unregisterNetworkCallback(context.nativeActivity.networkCb!!)
            } catch (e: IllegalArgumentException) {}
            if(context.nativeActivity.currentStep == "searchForDevice") {
                context.onConnectionNotAvailable(context.nativeActivity)
            }
        }
        /**
         * Same cleanup and step check as onUnavailable, run when a network that was available
         * drops.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                connManager.bindProcessToNetwork(null)
            try {
                connManager.unregisterNetworkCallback(this)
            } catch (e: IllegalArgumentException) {}
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                connManager.bindProcessToNetwork(null)
            try {
                connManager.unregisterNetworkCallback(context.nativeActivity.networkCb!!)
            } catch (e: IllegalArgumentException) {}
            if(context.nativeActivity.currentStep == "searchForDevice") {
                context.onConnectionNotAvailable(context.nativeActivity)
            }
        }
    }
}
