/*
 * Hosts a bottom sheet that starts hidden and is shown or hidden through open and close, with a
 * scrim whose alpha follows the slide and which is gone while the sheet is hidden. The scrim and
 * the close button both hide the sheet, and the ok button hands off to the activity's showFilter.
 * open, close and isShow read the behavior set in onViewCreated, so calling them before the view
 * exists throws.
 */
package com.valrerel.gayhub.ui.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.MainActivity
import com.valrerel.gayhub.R
import kotlin.math.max
import kotlin.math.min

class NoVipUserFilterFragment : Fragment() {
    private lateinit var behavior: BottomSheetBehavior<View>

    /**
     * True only when fully expanded; collapsed, dragging or settling states count as not shown.
     */
    val isShow: Boolean get() = behavior.state == BottomSheetBehavior.STATE_EXPANDED

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.no_vip_fragment_user_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        behavior = BottomSheetBehavior.from<View>(requireView().findViewById<ConstraintLayout>(R.id.bottomSheet))
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val scrimView = requireView().findViewById<View>(R.id.scrimView)
                // BottomSheetBehavior reports -1 when hidden and 0 when collapsed, so adding 1 and
                // clamping gives 0..1 and the scrim reaches its 0.6 cap by collapse, e.g. offset
                // -0.5 gives 0.3.
                val scrimAlpha = min(1f, max(0f, slideOffset + 1)) * 0.6f
                scrimView.alpha = scrimAlpha
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                val scrimView = requireView().findViewById<View>(R.id.scrimView)
                scrimView.visibility = if (newState == BottomSheetBehavior.STATE_HIDDEN) View.GONE
                else View.VISIBLE
            }
        })
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        requireView().findViewById<View>(R.id.scrimView).setOnClickListener { close() }

        requireView().findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener { close() }
        // The cast requires MainActivity as host; any other activity throws ClassCastException.
        requireView().findViewById<MaterialButton>(R.id.okButton).setOnClickListener {
            (activity as MainActivity).showFilter()
        }
    }

    fun open() {
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun close() {
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }
}
