// Stand-in for Android-PickerView's listener (com.bigkoo.pickerview.listener), which is not served.
package com.bigkoo.pickerview.listener

import android.view.View

fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
