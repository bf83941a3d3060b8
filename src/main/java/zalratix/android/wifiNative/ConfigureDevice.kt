/*
 * A setup screen that keeps the host activity's Next button disabled until a token is on hand, and
 * shows installation pictures that depend on the device type and step. The host, cast to
 * WifiNative, holds all shared state: type, configDeviceStep, sessionId, locationId, tokenResponse
 * and lteDisabled. When onViewCreated runs, initView picks the visible images. Then onStart
 * disables Next, wires the token button and either requests a token (step 1) or re-enables Next.
 * getToken stores the response on the host or finishes the host on failure, and onStop disposes
 * any request still pending.
 */
package zalratix.android.wifiNative

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import io.reactivex.disposables.Disposable

import zalratix.android.R
import zalratix.android.wifiNative.wifiNativeApi.WifiNativeApi

class ConfigureDevice : Fragment() {

    /**
     * Assigned in onCreateView, so it is set before onViewCreated calls initView; onStart assigns
     * it again from the same host.
     */
    private lateinit var nativeActivity: WifiNative
    val wifiNativeApi = WifiNativeApi()
    /**
     * Holds the subscription from the last getToken call so that onStop can dispose it.
     */
    private var tokenRequest: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // WifiNative.
        nativeActivity = activity as WifiNative

        return inflater.inflate(R.layout.fragment_configure_device, container, false)
    }

    override fun onStart() {
        super.onStart()

        nativeActivity = activity as WifiNative
        // Next starts unclickable, disabled and at half opacity; only the step-not-1 branch below
        // or getToken brings it back to full opacity.
        nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).isClickable = false
        nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).isEnabled = false
        nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).alpha = 0.5f
        // The field values are copied to the host before the request, so the token button always
        // asks with what the user typed.
        view!!.findViewById<Button>(R.id.tokenButton).setOnClickListener {
            setDevValues()
            getToken()
        }
        // Only step 1 starts a token request on each start; every other step enables Next at once.
        if (nativeActivity.configDeviceStep == 1) {
            getToken()
        } else {
            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).isClickable = true
            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).isEnabled = true
            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).alpha = 1f
        }

        // On Android 9, mobile data must be turned off for the device setup
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P &&
            Settings.Global.getInt(requireContext().contentResolver, "mobile_data", 0) == 1
        ) {
            // The check reads "mobile_data" with default 0, so a missing setting counts as off;
            // the dialog's button opens the data usage settings.
            AlertDialog.Builder(requireContext(), R.style.dialogTheme)
                .setTitle(getString(R.string.wifi_android_9_lte_title))
                .setMessage(getString(R.string.wifi_android_9_lte_message))
                .setPositiveButton(
                    getText(R.string.wifi_android_9_lte_button)
                ) { _, _ ->
                    val intent = Intent(Settings.ACTION_DATA_USAGE_SETTINGS)
                    startActivity(intent)
                }
                .setIcon(android.R.drawable.ic_dialog_info)
                .show()
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P &&
            Settings.Global.getInt(requireContext().contentResolver, "mobile_data", 0) == 0
        ) {
            // Set only on Android 9 with mobile data off; on other versions lteDisabled is left as
            // it was.
            nativeActivity.lteDisabled = true
        }
    }

    // A pending token request ends with the screen; onStart asks again.
    override fun onStop() {
        tokenRequest?.dispose()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // For these two types the valve views replace the generic image and both info texts: step
        // 1 shows the Valve1 pair, and any other step value shows the Valve2 pair.
        if (nativeActivity.type == "VA4200WZ" || nativeActivity.type == "VA4220WF") {
            if (nativeActivity.configDeviceStep == 1) {
                nativeActivity.findViewById<ImageView>(R.id.deviceImageValve1).visibility = View.VISIBLE
                nativeActivity.findViewById<TextView>(R.id.textInfoConfigDeviceValve1).visibility = View.VISIBLE
                nativeActivity.findViewById<ImageView>(R.id.deviceImageValve2).visibility = View.GONE
                nativeActivity.findViewById<TextView>(R.id.textInfoConfigDeviceValve2).visibility = View.GONE
            } else {
                nativeActivity.findViewById<ImageView>(R.id.deviceImageValve2).visibility = View.VISIBLE
                nativeActivity.findViewById<TextView>(R.id.textInfoConfigDeviceValve2).visibility = View.VISIBLE
                nativeActivity.findViewById<ImageView>(R.id.deviceImageValve1).visibility = View.GONE
                nativeActivity.findViewById<TextView>(R.id.textInfoConfigDeviceValve1).visibility = View.GONE
            }
            nativeActivity.findViewById<ImageView>(R.id.deviceImage).visibility = View.GONE
            nativeActivity.findViewById<TextView>(R.id.textInfoConfigDevice1).visibility = View.GONE
            nativeActivity.findViewById<TextView>(R.id.textInfoConfigDevice2).visibility = View.GONE
            requireView().invalidate()
        } else {
            nativeActivity.findViewById<ImageView>(R.id.deviceImageValve1).visibility = View.GONE
            nativeActivity.findViewById<ImageView>(R.id.deviceImageValve2).visibility = View.GONE
            nativeActivity.findViewById<TextView>(R.id.textInfoConfigDeviceValve1).visibility = View.GONE
            nativeActivity.findViewById<TextView>(R.id.textInfoConfigDeviceValve2).visibility = View.GONE

            nativeActivity.findViewById<ImageView>(R.id.deviceImage).visibility = View.VISIBLE
            nativeActivity.findViewById<TextView>(R.id.textInfoConfigDevice1).visibility = View.VISIBLE
            nativeActivity.findViewById<TextView>(R.id.textInfoConfigDevice2).visibility = View.VISIBLE

            // Other types show the generic image with a drawable chosen by type; e.g. "TH1124WF"
            // gets installation_1124wf, and any unlisted type falls back to th1300_connect.
            when (nativeActivity.type) {
                "TH1123WF" -> {
                    nativeActivity.findViewById<ImageView>(R.id.deviceImage).setImageDrawable(
                        ContextCompat.getDrawable(nativeActivity, R.drawable.installation_1123wf)
                    )
                    requireView().invalidate()
                }
                "TH1124WF" -> {
                    nativeActivity.findViewById<ImageView>(R.id.deviceImage).setImageDrawable(
                        ContextCompat.getDrawable(nativeActivity, R.drawable.installation_1124wf)
                    )
                    requireView().invalidate()
                }
                else -> {
                    nativeActivity.findViewById<ImageView>(R.id.deviceImage).setImageDrawable(
                        ContextCompat.getDrawable(nativeActivity, R.drawable.th1300_connect)
                    )
                    requireView().invalidate()
                }
            }
        }
    }

    private fun setDevValues() {
        // view!! throws if there is no view, but this runs only from the token button's click
        // listener, when the view exists.
        val sessionId = view!!.findViewById<EditText>(R.id.preprodSessionId)
        // Overwritten even when the field is empty, unlike locationId below.
        nativeActivity.sessionId = sessionId.text.toString()
        val locationId = view!!.findViewById<EditText>(R.id.preprodLocationId)
        // An empty field, or text that is not an Int, keeps the current locationId.
        if (locationId.text.toString() != "") {
            locationId.text.toString().toIntOrNull()?.let { nativeActivity.locationId = it }
        }
    }

    private fun getToken() {
        // With a token already initialized on the host, no request is made and Next is simply
        // enabled.
        if (!nativeActivity.tokenIsInitialized()) {
            // The host's current sessionId and locationId are sent, so setDevValues must run first
            // for typed values to take effect.
            tokenRequest = wifiNativeApi.getToken(nativeActivity.sessionId, nativeActivity.locationId)
                .subscribe(
                    { tokenGetResponseObject ->
                        if (tokenGetResponseObject.error != null) {
                            // A response that carries an error shows its code in a toast and
                            // finishes the host activity, leaving tokenResponse unset and Next
                            // disabled.
                            Toast.makeText(
                                nativeActivity,
                                "Error Fetching the token : " + tokenGetResponseObject.error.code.toString() +
                                        ". Please try again later.", Toast.LENGTH_SHORT
                            ).show()
                            nativeActivity.finish()
                        } else {
                            // Only an error-free response is stored on the host, and only then
                            // does Next become usable.
                            nativeActivity.tokenResponse = tokenGetResponseObject
                            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).isClickable = true
                            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).isEnabled = true
                            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).alpha = 1f
                        }
                    }, { error ->
                        AlertDialog.Builder(nativeActivity)
                            .setTitle("Get Token failure")
                            .setMessage(error.localizedMessage)
                            // A transport failure also finishes the activity, once the message is read.
                            .setNeutralButton("OK") { _, _ -> nativeActivity.finish() }
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show()
                    }
                )
        } else {
            // Same enabling steps as the step-not-1 branch in onStart.
            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).isClickable = true
            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).isEnabled = true
            nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).alpha = 1f
        }
    }
}
