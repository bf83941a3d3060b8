/*
 * Password step of the native Wi-Fi flow. It shows the SSID stored on the WifiNative activity and
 * copies every edit of the password field into that activity's enteredPassword. The shared Next
 * button and the Buttons fragment's margin follow whether the password is empty. An eye icon
 * toggles masking of the field. All wiring happens in onStart, which runs after onCreateView has
 * inflated the layout, so requireView() succeeds there.
 */
package zalratix.android.wifiNative

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import zalratix.android.FontAwesome
import zalratix.android.R

/**
 * A simple [Fragment] subclass.
 */
class WifiPassword : Fragment() {
    var isShowPassword = false
    lateinit var nativeActivity: WifiNative

    override fun onStart() {
        super.onStart()

        nativeActivity = activity as WifiNative

        // Tint the password field's background white
        val editText = requireView().findViewById<EditText>(R.id.password)
        val background = editText.background
        background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        // The tinted drawable is assigned back to the same field after the white SRC_ATOP filter
        // is applied.
        requireView().findViewById<EditText>(R.id.password).background = background

        requireView().findViewById<TextView>(R.id.currentSSID).text = nativeActivity.selectedSsid
        requireView().findViewById<EditText>(R.id.password).addTextChangedListener( object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The activity holds the password, so later steps read it from there rather than
                // from this fragment. Example: typing "a" shows Next and enables the margin.
                // Deleting it again hides Next and removes the margin.
                nativeActivity.enteredPassword = s.toString()
                if (nativeActivity.enteredPassword.isEmpty()) {
                    nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).visibility = View.GONE
                    (nativeActivity.supportFragmentManager.findFragmentById(R.id.buttonsFragment) as Buttons).setButtonMargin(false)
                } else {
                    nativeActivity.findViewById<Button>(R.id.nativeWifiNextButton).visibility = View.VISIBLE
                    (nativeActivity.supportFragmentManager.findFragmentById(R.id.buttonsFragment) as Buttons).setButtonMargin(true)
                }
            }
        } )

        // The icon is chosen from isShowPassword, so when onStart runs again after a toggle it
        // shows the glyph that matches the remembered state.
        requireView().findViewById<TextView>(R.id.showPassword).text = getString(if (isShowPassword) R.string.fa_eye_slash else R.string.fa_eye)
        // The FontAwesome typeface is what makes the fa_eye and fa_eye_slash strings appear as
        // icons.
        requireView().findViewById<TextView>(R.id.showPassword).typeface = FontAwesome.getTypeface(nativeActivity)
        requireView().findViewById<TextView>(R.id.showPassword).setOnClickListener {
            togglePasswordVisibility()}
    }

    // Toggles password visibility (default is hidden)
    fun togglePasswordVisibility() {

        // A null transformation method shows the text plainly. A fresh
        // PasswordTransformationMethod masks it again. The icon switches to the opposite glyph in
        // each case.
        if (!isShowPassword) {
            isShowPassword = true
            requireView().findViewById<EditText>(R.id.password).transformationMethod = null
            requireView().findViewById<TextView>(R.id.showPassword).text = getString(R.string.fa_eye_slash)
        } else {
            isShowPassword = false
            requireView().findViewById<EditText>(R.id.password).transformationMethod = PasswordTransformationMethod()
            requireView().findViewById<TextView>(R.id.showPassword).text = getString(R.string.fa_eye)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wifi_password, container, false)
    }
}
