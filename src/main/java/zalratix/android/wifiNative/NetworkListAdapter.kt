/*
 * Shows scanned Wi-Fi networks in a RecyclerView, one inflated network row per WifiScannedModel.
 * Each row shows the ssid, and a tap on either the text or the radio button hands that model to
 * onSelect. The radio button's checked state mirrors the model's selected flag, so the caller
 * changes the selection by updating the list and rebinding.
 */
package zalratix.android.wifiNative

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import zalratix.android.R
import zalratix.android.wifiNative.wifiNativeApi.WifiScannedModel

class NetworkListAdapter(private val myDataset: List<WifiScannedModel>, context: Context) : RecyclerView.Adapter<NetworkListAdapter.NetworkListViewHolder>() {

    /**
     * Receives the tapped network. It must be assigned before any row is tapped, because both
     * click listeners call it with !!, which throws when it is null.
     */
    var onSelect: ((ssid: WifiScannedModel) -> Unit)? = null

    var ctx = context

    class NetworkListViewHolder(val network: View) : RecyclerView.ViewHolder(network)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetworkListViewHolder {
        val network = LayoutInflater.from(parent.context).inflate(R.layout.network, parent, false)
        return NetworkListViewHolder(network)
    }

    override fun onBindViewHolder(holder: NetworkListViewHolder, position: Int) {
        val networkSsid =  holder.network.findViewById<TextView>(R.id.networkSsid).also {
            it.text = myDataset[position].ssid }

        holder.network.findViewById<TextView>(R.id.networkSsid).setOnClickListener {
            onSelect!!.invoke(myDataset[position])
        }
        holder.network.findViewById<RadioButton>(R.id.radioButton).setOnClickListener {
            onSelect!!.invoke(myDataset[position])
        }

        // The checked state is set in a runnable posted to the radio button, so it is applied
        // after the current bind pass finishes.
        holder.network.findViewById<RadioButton>(R.id.radioButton).post(Runnable {
            holder.network.findViewById<RadioButton>(R.id.radioButton).isChecked = myDataset[position].selected
        })
    }

    override fun getItemCount() = myDataset.size
}
