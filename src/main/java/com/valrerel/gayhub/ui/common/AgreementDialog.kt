/*
 * Shows an agreement dialog whose choice is stored as a boolean under the agreeAgreement
 * preference key. Agreeing stores true, runs the optional loginInterFace callback and closes;
 * disagreeing stores false and closes without the callback; a third button opens the agreement
 * page in WebViewActivity. When the dialog stops, a PhoneInputActivity host gets its keyboard
 * shown again.
 */
package com.valrerel.gayhub.ui.common

import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.valrerel.gayhub.R
import com.valrerel.gayhub.SharedPreferencesKeys
import com.valrerel.gayhub.java.LoginInterFace
import com.valrerel.gayhub.tool.extension.setRoundedRadius
import com.valrerel.gayhub.ui.join.PhoneInputActivity

class AgreementDialog(private val loginInterFace: LoginInterFace? = null) : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_agreement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With cancel disabled, back presses and outside taps do nothing, so only the two buttons
        // close it.
        setCancelable(false)

        // 10 dp converted by the system density, e.g. 30 px at density 3.
        requireView().findViewById<ConstraintLayout>(R.id.root).setRoundedRadius((10 * Resources.getSystem().displayMetrics.density).toInt())
        requireView().findViewById<TextView>(R.id.agreeButton).setOnClickListener {
            val editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            editor.putBoolean(SharedPreferencesKeys.agreeAgreement, true)
            // commit writes synchronously, so the flag is stored before the callback runs.
            editor.commit()
            loginInterFace?.onClick()
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.disagreeButton).setOnClickListener {
            val editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            editor.putBoolean(SharedPreferencesKeys.agreeAgreement, false)
            editor.commit()
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.agreementButton).setOnClickListener {
            WebViewActivity.start(requireContext(), "用户协议与隐私政策", "http://license.example")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.run {
            // A transparent window background lets the rounded root show its corners, and the
            // width spans the screen.
            setBackgroundDrawable(ColorDrawable(0))
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
            }
        }
    }

    override fun onStop() {
        super.onStop()
        (activity as? PhoneInputActivity)?.showKeyboard()
    }
}
