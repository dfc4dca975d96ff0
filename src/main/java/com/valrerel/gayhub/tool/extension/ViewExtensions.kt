/*
 * Clips a view to a circle or a rounded rectangle by toggling clipToOutline and its outline
 * provider, and clears the provider when clipping is turned off.
 */
package com.valrerel.gayhub.tool.extension

import android.view.View
import android.view.ViewOutlineProvider
import com.valrerel.gayhub.tool.CircularOutlineProvider
import com.valrerel.gayhub.tool.RoundRectOutlineProvider

var View.clipToCircle: Boolean
    get() = clipToOutline && outlineProvider == CircularOutlineProvider
    set(value) {
        clipToOutline = value
        if (value) { if (outlineProvider != CircularOutlineProvider) outlineProvider = CircularOutlineProvider } else outlineProvider = null
    }

var View.roundedRadius: Number
    get() = (outlineProvider as? RoundRectOutlineProvider)?.radius ?: 0
    set(value) {
        // A radius that truncates to 0, such as 0.5, turns clipping off.
        clipToOutline = value.toInt() > 0
        if (clipToOutline) {
            // A new provider is made only when the current one is not rounded or has another
            // radius.
            outlineProvider.let { if (it !is RoundRectOutlineProvider || it.radius != value) outlineProvider = RoundRectOutlineProvider(value.toFloat()) }
        } else outlineProvider = null
    }

@JvmName("applyRoundedRadius")
fun View.setRoundedRadius(radius: Number) { roundedRadius = radius }
