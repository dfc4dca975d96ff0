// Stand-in for Android-PickerView's listener (com.bigkoo.pickerview.listener), which is not served.
package com.bigkoo.pickerview.listener

import android.view.View

/** Receives the inflated custom layout of a picker, to wire its buttons. */
fun interface CustomListener {
    fun customLayout(v: View)
}
