/*
 * Properties that switch outline clipping by installing a circular or rounded outline provider,
 * and set the provider to null when disabled.
 */
package app.ui.ext

import android.view.View
import app.util.CircleOutlineProvider
import app.util.RoundedOutlineProvider

var View.clipToCircle: Boolean
    get() = clipToOutline && outlineProvider === CircleOutlineProvider
    set(value) {
        clipToOutline = value
        if (value) {
            if (outlineProvider !== CircleOutlineProvider) {
                outlineProvider = CircleOutlineProvider
            }
        } else {
            outlineProvider = null
        }
    }

/**
 * A value whose toInt() is not positive, such as 0.5, turns clipping off; the getter reports 0
 * whenever another provider is installed.
 */
var View.roundedRadius: Number
    get() = (outlineProvider as? RoundedOutlineProvider)?.radius ?: 0
    set(value) {
        clipToOutline = value.toInt() > 0

        if (clipToOutline) {
            if (outlineProvider !is RoundedOutlineProvider || (outlineProvider as RoundedOutlineProvider).radius != value) {
                outlineProvider = RoundedOutlineProvider(value.toFloat())
            }
        } else {
            outlineProvider = null
        }
    }
