/*
 * Progress screen of the native Wi-Fi flow. onStart gives the bar its custom drawable. Other code
 * then calls setProgress to move the bar, which animates from zero to the requested value. The
 * animation listener checks that the view still exists, because an animation can outlive the
 * fragment's view.
 */
package zalratix.android.wifiNative

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import zalratix.android.R

/**
 * A simple [Fragment] subclass.
 */
class WifiProgress : Fragment() {
    lateinit var nativeActivity: WifiNative

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wifi_progress, container, false)
    }

    override fun onStart() {
        nativeActivity = activity as WifiNative
        val progressBarStyle = ContextCompat.getDrawable(nativeActivity, R.drawable.custom_progressbar)

        super.onStart()

        // Runs after super.onStart, when the view exists, and replaces the bar's default drawable
        // with the custom one.
        requireView().findViewById<ProgressBar>(R.id.wifiProgressBar).progressDrawable = progressBarStyle
    }

    /**
     * Each call restarts the bar at zero and eases it up to progress over 700 ms. Example: with
     * progress 80, an animated value of 0.5 sets the bar to 40, and the final frame sets it to 80.
     */
    public fun setProgress(progress: Int) {
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f) // Animation values from 0 to 1
        valueAnimator.duration = 700
        valueAnimator.interpolator = DecelerateInterpolator() // Animation interpolator

        // Do the animation
        valueAnimator.addUpdateListener { animation ->
            val animatedValue = animation.getAnimatedValue() as Float?
            // The view may already be destroyed while the animation runs
            if (view?.findViewById<ProgressBar>(R.id.wifiProgressBar) != null) {
                // Progress of zero or below, or a missing animated value, keeps the bar at 0 for
                // that frame.
                if (animatedValue != null && progress > 0) {
                    requireView().findViewById<ProgressBar>(R.id.wifiProgressBar).progress = (progress * animatedValue).toInt()
                } else
                    requireView().findViewById<ProgressBar>(R.id.wifiProgressBar).progress = 0
            }
        }
        if (!valueAnimator.isStarted) {
            valueAnimator.start()
        }
    }
}
