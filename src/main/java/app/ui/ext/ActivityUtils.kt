/*
 * Adds a write-only Activity flag that sets or clears the light status bar bit on the window's
 * decor view.
 */
package app.ui.ext

import android.app.Activity
import android.view.View

var Activity.lightStatusBar: Boolean
    get() {
        // Reading always throws, so only assignment can be used.
        throw RuntimeException("Not support")
    }
    set(value) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (value) {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Clearing masks out only this bit and keeps the other visibility flags.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

fun Activity.hideKeyboard() = o.b.a.a.h.a.a(this)
