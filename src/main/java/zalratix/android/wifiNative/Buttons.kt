/*
 * Shows a cancel button and a next button for a multi-step flow run by the WifiNative activity.
 * setStep records a step name and sets each button's visibility, label and spacing for that step.
 * onStart must run before setStep, because it assigns nativeActivity and setButtonText reaches the
 * buttons through it. Cancel on "configureDevice" closes the activity. On any other step it resets
 * the activity to that step, releases the network callback and process binding, and asks the
 * activity to reload.
 */
package zalratix.android.wifiNative

import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import zalratix.android.R

class Buttons : Fragment() {

    /**
     * Assigned in onStart, so reading it earlier, for example by calling setStep first, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nativeActivity: WifiNative
    /**
     * Holds the name from the last setStep call and stays empty before the first one; onCancel
     * compares it to choose between closing and resetting.
     */
    var currentStep = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Find the activity the fragment is attached to
        nativeActivity = activity as WifiNative
        // The listener is attached here, after nativeActivity is assigned, because onCancel reads
        // that field.
        requireView().findViewById<Button>(R.id.nativeWifiCancelButton).setOnClickListener {
            onCancel()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_buttons, container, false)
    }

    /**
     * Matching is on exact strings. For example, "connectionFailed" shows both buttons, labels
     * them Retry and Finish and adds spacing, while any unknown name falls to else and hides both.
     */
    fun setStep(step: String) {
        currentStep = step
        when (step) {
            "wifiSelection" -> {
                setButtonVisibility(true, false)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonNext).toString())
                setButtonMargin(false)
            }
            "searchForDevice" -> {
                setButtonVisibility(true, false)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonNext).toString())
                setButtonMargin(false)
            }
            "wifiSetConfigAndWaitForResponse" -> {
                setButtonVisibility(false, false)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonFinish).toString())
                setButtonMargin(false)
            }
            "reconnectToNetwork" -> {
                setButtonVisibility(false, false)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonFinish).toString())
                setButtonMargin(false)
            }
            "wifiSetPreviousConfig" -> {
                setButtonVisibility(false, false)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonFinish).toString())
                setButtonMargin(false)
            }
            "configureDevice" -> {
                setButtonVisibility(true, true)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonNext).toString())
                setButtonMargin(true)
            }
            "networkPassword" -> {
                setButtonVisibility(true, false)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonNext).toString())
                setButtonMargin(false)
            }
            "wifiSetConfigOnlyToken" -> {
                setButtonVisibility(false, false)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonFinish).toString())
                setButtonMargin(false)
            }

            "connectionFailed" -> {
                setButtonVisibility(true, true)
                setButtonText(getText(R.string.buttonRetry).toString(), getText(R.string.buttonFinish).toString())
                setButtonMargin(true)
            }

            else -> {
                setButtonVisibility(false, false)
                setButtonText(getText(R.string.buttonCancel).toString(), getText(R.string.buttonNext).toString())
                setButtonMargin(false)
            }
        }
    }

    /**
     * Looks the buttons up through the activity's view hierarchy rather than requireView, so it
     * depends on nativeActivity being set.
     */
    fun setButtonText(cancelButtonText: String, nextButtonText: String) {
        nativeActivity.findViewById<Button>(R.id.nativeWifiCancelButton).setText(cancelButtonText)
        nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).setText(nextButtonText)
    }

    /**
     * Clickable, enabled and alpha change together so the button ignores taps and also looks
     * dimmed at half opacity; enableNextButton reverses all three.
     */
    fun disableNextButton() {
        requireView().findViewById<Button>(R.id.nativeWifiNextButton).isClickable = false
        requireView().findViewById<Button>(R.id.nativeWifiNextButton).isEnabled = false
        requireView().findViewById<Button>(R.id.nativeWifiNextButton).alpha = 0.5f
    }

    fun enableNextButton() {
        requireView().findViewById<Button>(R.id.nativeWifiNextButton).isClickable = true
        requireView().findViewById<Button>(R.id.nativeWifiNextButton).isEnabled = true
        requireView().findViewById<Button>(R.id.nativeWifiNextButton).alpha = 1f
    }

    /**
     * The next button's left margin and the cancel button's right margin are set together, both to
     * 24 pixels or both to 0, and every other side keeps its current value.
     */
    fun setButtonMargin(hasMargin: Boolean) {
        // Set a 24px space between the buttons
        var params = requireView().findViewById<Button>(R.id.nativeWifiNextButton).layoutParams as LinearLayout.LayoutParams
        var margin = 24
        if (!hasMargin) {
            margin = 0
        }

        params.setMargins(margin, params.topMargin, params.rightMargin, params.bottomMargin)
        // Assigning layoutParams back to the view makes it lay out again with the changed margin.
        requireView().findViewById<Button>(R.id.nativeWifiNextButton).layoutParams = params
        params = requireView().findViewById<Button>(R.id.nativeWifiCancelButton).layoutParams as LinearLayout.LayoutParams
        if (!hasMargin) {
            margin = 0
        }
        else {
            margin = 24
        }
        params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin)
        requireView().findViewById<Button>(R.id.nativeWifiCancelButton).layoutParams = params
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no room in the LinearLayout and the
     * other one can use that space.
     */
    private fun setButtonVisibility(cancelButtonVisible: Boolean, nextButtonVisible: Boolean) {
        requireView().findViewById<Button>(R.id.nativeWifiCancelButton).visibility =
                if(cancelButtonVisible) View.VISIBLE else View.GONE

        requireView().findViewById<Button>(R.id.nativeWifiNextButton).visibility =
                if(!nextButtonVisible) View.GONE else View.VISIBLE
    }

    private fun onCancel() {

        if (currentStep == "configureDevice") {
            // Close the activity if on the first screen
            nativeActivity.finish()
        } else {
            // These activity fields are reset before setStep is called at the end, so the reload
            // starts from "configureDevice" with configDeviceStep at 1.
            nativeActivity.currentStep = "configureDevice"
            nativeActivity.configDeviceStep = 1
            // Cleanup runs only when a callback is registered. The version checks guard
            // unregisterNetworkCallback, which needs API 21, and bindProcessToNetwork, which needs
            // API 23.
            if (nativeActivity.networkCb != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    nativeActivity.connectivityManager.unregisterNetworkCallback(nativeActivity.networkCb as ConnectivityManager.NetworkCallback)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Unbind the process from the device's network
                    nativeActivity.connectivityManager.bindProcessToNetwork(null)
                }
            }
            // Remove connection to device and reload beginning step
            nativeActivity.setStep()
        }
    }
}
