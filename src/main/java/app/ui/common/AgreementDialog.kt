/*
 * Shows a full-width agreement dialog that the user cannot dismiss without choosing, and stores
 * the answer. onCreateView inflates the layout and onViewCreated wires its three buttons.
 * onActivityCreated then widens the window and clears its background so the rounded root shows.
 * Agree and disagree both write agree_agreement into the default shared preferences and then
 * dismiss.
 */
package app.ui.common

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.valrerel.gayhub.tool.extension.roundedRadius
import com.valrerel.gayhub.R
import com.valrerel.gayhub.ui.common.WebViewActivity

class AgreementDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_agreement, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window exists only once the dialog does, so the block is skipped when it is null.
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes = params
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Back presses and outside touches no longer close the dialog, so only the agree and
        // disagree buttons dismiss it.
        isCancelable = false

        // Ten density-independent pixels converted to pixels and truncated, e.g. density 2.75
        // gives 27.
        val dp10 = Resources.getSystem().displayMetrics.density.times(10).toInt()
        requireView().findViewById<ConstraintLayout>(R.id.root).roundedRadius = dp10

        requireView().findViewById<TextView>(R.id.agreeButton).setOnClickListener {
            // commit = true writes synchronously, so the choice is stored before dismiss runs.
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit(commit = true) {
                putBoolean("agree_agreement", true)
            }
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.disagreeButton).setOnClickListener {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit(commit = true) {
                putBoolean("agree_agreement", false)
            }
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.agreementButton).setOnClickListener {
            WebViewActivity.start(requireContext(), "隐私政策", "https://www.agreement.example/agreement.html#/")
        }
    }
}
