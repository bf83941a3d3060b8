package zalratix.android.wifiNative

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import zalratix.android.R

/**
 * The failure step: tells that the device could not be joined. Its Retry and Finish buttons are
 * the Buttons fragment's.
 */
class ConnectionFailed : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_connection_failed, container, false)
    }
}
