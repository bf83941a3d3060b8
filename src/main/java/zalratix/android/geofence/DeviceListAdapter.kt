package zalratix.android.geofence

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import zalratix.android.R
import zalratix.android.geofence.Objects.MobileDevice

/**
 * Adapter over a fixed list. Row taps are reported through the two callbacks, and a callback left
 * null makes its tap do nothing.
 */
class DeviceListAdapter(private val myDataset: List<MobileDevice>, context: Context) : RecyclerView.Adapter<DeviceListAdapter.DeviceListViewHolder>() {
    public var ctx = context
    public var onCheckClick: ((device: MobileDevice, isChecked: Boolean) -> Unit)? = null
    public var onDeleteClick: ((device: MobileDevice) -> Unit)? = null

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class DeviceListViewHolder(val device: View) : RecyclerView.ViewHolder(device)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): DeviceListViewHolder {
        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.device, parent, false)
        return DeviceListViewHolder(adapterLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: DeviceListViewHolder, position: Int) {

        // The current device gets the localized marker after manufacturer and model, e.g. "Acme -
        // X1 " followed by that string.
        if (myDataset[position].isCurrentDevice) {
            val deviceName = holder.device.findViewById<TextView>(R.id.deviceName)
            deviceName.text = myDataset[position].manufacturer + " - " + myDataset[position].model +
                    " " + ctx.getString(R.string.current_device)
        } else {
            val deviceName = holder.device.findViewById<TextView>(R.id.deviceName)
            deviceName.text = myDataset[position].manufacturer + " - " + myDataset[position].model
        }
        val deviceCheck = holder.device.findViewById<CheckBox>(R.id.deviceCheck)
        // Rebound on every bind because recycled rows keep the previous item's checked state.
        deviceCheck.isChecked = myDataset[position].checked
        holder.device.findViewById<ImageView>(R.id.rowDelete).setOnClickListener {
            onDeleteClick?.invoke(myDataset[position])
        }
        // The CheckBox toggles before its click listener runs, so the callback receives the new
        // state.
        holder.device.findViewById<CheckBox>(R.id.deviceCheck).setOnClickListener {
            onCheckClick?.invoke(myDataset[position],
                holder.device.findViewById<CheckBox>(R.id.deviceCheck).isChecked)

        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size

}
