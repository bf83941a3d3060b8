/*
 * Lets the user choose a Wi-Fi network, either from the scanned list in the hosting WifiNative
 * activity's device config or by typing a custom SSID. onStart casts the activity, binds the
 * filtered scan list to a RecyclerView and then wires the custom-SSID radio button and text field.
 * Both paths write nativeActivity.selectedSsid and switch the activity's button between disabled
 * and enabled. A list tap goes through setSelectedNetwork, which keeps at most one entry flagged
 * as selected. nativeActivity must be set in onStart before initRecyclerView or any listener runs.
 */
package zalratix.android.wifiNative

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.functions.Consumer
import zalratix.android.R
import zalratix.android.wifiNative.wifiNativeApi.ConfigGetObject
import zalratix.android.wifiNative.wifiNativeApi.WifiNativeApi
import zalratix.android.wifiNative.wifiNativeApi.WifiScannedModel

class WifiSelection : Fragment() {

    val  wifiNativeApi = WifiNativeApi()
    lateinit var nativeActivity: WifiNative
    private var recyclerView: RecyclerView? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wifi_selection, container, false)
    }

    override fun onStart() {
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // WifiNative.
        nativeActivity = getActivity() as WifiNative

        // Runs on every start, so the blank-SSID filter and a new adapter are applied again after
        // each restart.
        initRecyclerView()
        super.onStart()

        val customSsidRadio = requireView().findViewById<RadioButton>(R.id.customSSIDRadio)
        customSsidRadio.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                nativeActivity.selectedSsid = requireView().findViewById<EditText>(R.id.customSSID).text.toString()
                // With null this only clears every scanned entry's selected flag and redraws the
                // list; it leaves selectedSsid and the radio button unchanged.
                setSelectedNetwork(null)

                nativeActivity.selectedSsid = requireView().findViewById<EditText>(R.id.customSSID).text.toString()

                // An empty custom field disables the button and any text enables it, so "" leads
                // to disabled and "home" leads to enabled.
                if (requireView().findViewById<EditText>(R.id.customSSID).text.toString() == ""){
                    nativeActivity.setButtonIsDisabled(true)
                }
                else{
                    nativeActivity.setButtonIsDisabled(false)
                }
            }
            else nativeActivity.setButtonIsDisabled(false)
        }

        val customSsid = requireView().findViewById<EditText>(R.id.customSSID)
        customSsid.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val customSsidRadio = requireView().findViewById<RadioButton>(R.id.customSSIDRadio)
                // Typing changes the selection only while the custom radio is checked, so while a
                // list network is chosen, edits leave selectedSsid alone.
                if (customSsidRadio.isChecked){
                    nativeActivity.selectedSsid = s.toString()
                    if (s.toString() == ""){
                        nativeActivity.setButtonIsDisabled(true)
                    }
                    else{
                        nativeActivity.setButtonIsDisabled(false)
                    }

                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
    }

    /**
     * Replaces the activity's deviceConfig with the fetched config and then redraws the list.
     */
    private fun rescanNetworks(){
        val wifiActivity = getActivity() as WifiNative

        wifiNativeApi.getConfig()
            .subscribe(Consumer { result: ConfigGetObject ->
                wifiActivity.deviceConfig = result
                viewAdapter.notifyDataSetChanged() })
    }

    /**
     * Replaces the scanned list with a copy without blank SSIDs and gives that same list to the
     * adapter, so flags set later in setSelectedNetwork show in the adapter. For example, "home",
     * "" and "office" become "home" and "office".
     */
    private fun initRecyclerView() {
        // Filter empty ssid entries
        nativeActivity.deviceConfig.wifi.scanned = nativeActivity.deviceConfig.wifi.scanned.filter { n -> n.ssid != "" }.toMutableList()

        viewManager = LinearLayoutManager(context)
        viewAdapter = NetworkListAdapter(nativeActivity.deviceConfig.wifi.scanned, requireContext())
        // The RecyclerView is looked up on the activity, not in this fragment's own view.
        recyclerView = nativeActivity.findViewById<RecyclerView>(R.id.networkListView).apply {
            layoutManager = viewManager

            adapter = viewAdapter
        }
        (viewAdapter as NetworkListAdapter).onSelect = {s -> setSelectedNetwork(s)}

    }

    private fun setSelectedNetwork(selectedWifi: WifiScannedModel?) {
        if (selectedWifi != null) {
            nativeActivity.selectedSsid = selectedWifi.ssid
            requireView().findViewById<RadioButton>(R.id.customSSIDRadio).isChecked = false
        }

        // Clearing every flag first leaves at most one entry selected.
        nativeActivity.deviceConfig.wifi.scanned.forEach({n -> n.selected = false})
        selectedWifi?.selected = true

        viewAdapter.notifyDataSetChanged()

        // Runs for both a list choice and the custom path, so the Next button is shown either way.
        nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).visibility = View.VISIBLE
        val buttons = nativeActivity.supportFragmentManager.findFragmentById(R.id.buttonsFragment) as Buttons
        buttons.setButtonMargin(true)
    }
}
