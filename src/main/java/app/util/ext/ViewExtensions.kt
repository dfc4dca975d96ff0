package app.util.ext

import android.app.Activity
import android.view.View
import com.valrerel.gayhub.tool.extension.roundedRadius
import com.valrerel.gayhub.tool.extension.hideKeyboard as toolHideKeyboard

/**
 * The corner radius setter under the name its callers use (the twin binders call
 * setRoundedRadius).
 */
fun View.setRadius(radius: Number) {
    roundedRadius = radius
}

fun Activity.hideKeyboard() = toolHideKeyboard()
