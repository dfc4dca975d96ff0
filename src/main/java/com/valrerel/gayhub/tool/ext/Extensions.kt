package com.valrerel.gayhub.tool.ext

import android.app.Activity
import com.valrerel.gayhub.tool.extension.lightStatusBar

/**
 * The name PayActivity imports; it forwards to com.valrerel.gayhub.tool.extension.
 */
fun setLightStatusBar(activity: Activity, light: Boolean) {
    activity.lightStatusBar = light
}
