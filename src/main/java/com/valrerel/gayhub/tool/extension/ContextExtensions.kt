/*
 * Converts numbers to pixels with the system display density, shows a long custom toast near the
 * screen top, and reads the platform status bar height.
 */
package com.valrerel.gayhub.tool.extension

import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.valrerel.gayhub.R

/**
 * Truncates before scaling, so 1.5.dp at density 2.0 gives 2, not 3.
 */
val Number.dp: Int get() = (toInt() * Resources.getSystem().displayMetrics.density).toInt()

val Number.sp: Int get() = (toInt() * Resources.getSystem().displayMetrics.scaledDensity).toInt()

fun Context.toastBanner(message: String) {
    val view = LayoutInflater.from(this).inflate(R.layout.toast_banner, null).apply { findViewById<TextView>(R.id.text).text = message }
    with(Toast(this)) { setView(view); setGravity(Gravity.TOP, 0,  24.dp); duration = Toast.LENGTH_LONG; show() }
}

val Context.statusBarHeight: Int get() {
    // An unknown name yields id 0, and the pixel lookup then throws Resources.NotFoundException.
    val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return resources.getDimensionPixelSize(statusBarHeightId)
}

@JvmName("statusBarHeightOf")
fun Context.getStatusBarHeight(): Int = statusBarHeight
