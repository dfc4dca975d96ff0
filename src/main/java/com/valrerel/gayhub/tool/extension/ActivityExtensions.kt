package com.valrerel.gayhub.tool.extension

import android.app.Activity
import android.view.View
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil

/**
 * Set-only: reading it throws. The light status bar flag exists from API 23; below that setting it
 * does nothing.
 */
var Activity.lightStatusBar: Boolean
    get() = throw RuntimeException("Not support")
    set(value) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = if (value) {
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

fun Activity.hideKeyboard() = UIUtil.hideKeyboard(this)
