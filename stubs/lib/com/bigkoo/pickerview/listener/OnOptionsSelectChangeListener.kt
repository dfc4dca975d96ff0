// Stand-in for Android-PickerView's listener (com.bigkoo.pickerview.listener), which is not served.
package com.bigkoo.pickerview.listener

fun interface OnOptionsSelectChangeListener {
    fun onOptionsSelectChanged(options1: Int, options2: Int, options3: Int)
}
