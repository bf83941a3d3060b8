package zalratix.android.wifiNative

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.Disposable
import java.util.Timer
import java.util.TimerTask
import zalratix.android.R
import zalratix.android.wifiNative.wifiNativeApi.WifiNativeApi

/**
 * A simple [Fragment] subclass.
 */
class ReconnectToNetwork : Fragment() {
    lateinit var nativeActivity: WifiNative
    private lateinit var timer: Timer
    private lateinit var timerTask: TimerTask
    private var ping: Disposable? = null

    val wifiNativeApi = WifiNativeApi()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reconnect_to_network, container, false)
    }

    override fun onStart() {
        // The host activity must be a WifiNative, or this cast throws.
        nativeActivity = activity as WifiNative
        super.onStart()

        wifiNativeApi.endConfig().subscribe(
            {
                print(it)
            },
            {
                print(it)
            })

        nativeActivity.destroyNetworkCallback()

        // Starts the ping loop that runs until the network answers "pong".
        pingDelay()
    }

    // The ping loop stops with the screen; onStart starts it again.
    override fun onStop() {
        timer.cancel()
        ping?.dispose()
        super.onStop()
    }

    // Pings the network; restarts the activity once it answers "pong", otherwise tries again
    private fun pokeNetwork() {
        ping = wifiNativeApi.pingNetwork().subscribe(
            { result ->
                if (result == "pong") nativeActivity.restartActivity()
                else {
                    timer.cancel()
                    pingDelay()
                }
            },
            {
                pingDelay()
            })
    }

    // Schedules the next ping in 2 seconds
    private fun pingDelay() {
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                pokeNetwork()
            }
        }
        timer.schedule(timerTask, 2000)
    }
}
