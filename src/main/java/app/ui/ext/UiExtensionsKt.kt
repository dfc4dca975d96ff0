/*
 * Converts dp and sp sizes to pixels using the system display metrics, and shows a custom long
 * toast near the top of the screen.
 */
package app.ui.ext

import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.valrerel.gayhub.R

/**
 * The number is truncated to Int first, so 1.5.dp uses 1; at density 2.0, 10.dp gives 20 pixels.
 */
val Number.dp get() = (this.toInt().toFloat() * Resources.getSystem().displayMetrics.density).toInt()

val Number.sp get() = (this.toInt().toFloat() * Resources.getSystem().displayMetrics.scaledDensity).toInt()

fun Context.getStatusBarHeight(): Int {
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return resources.getDimensionPixelSize(resourceId)
}

fun Context.showToastBanner(message: String) {
    with(Toast(this)) {
        view = LayoutInflater.from(this@showToastBanner).inflate(R.layout.toast_banner, null)
        view.findViewById<TextView>(R.id.text).text = message
        // Places the toast 24 dp down from the top edge.
        setGravity(Gravity.TOP, 0, 24.dp)
        duration = Toast.LENGTH_LONG
        show()
    }
}
