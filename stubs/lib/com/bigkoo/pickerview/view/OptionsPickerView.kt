// Stand-in for Android-PickerView's option picker (com.bigkoo.pickerview.view.OptionsPickerView),
// which is not served: up to three NumberPicker wheels in a dialog, either linked (the second
// wheel lists the children of the first one's item) or independent.
package com.bigkoo.pickerview.view

import android.content.Context
import android.view.View
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

class OptionsPickerView<T> internal constructor(
    context: Context,
    layoutRes: Int,
    customListener: CustomListener?,
    private val selectListener: OnOptionsSelectListener,
    private val changeListener: OnOptionsSelectChangeListener?
) : BasePickerView(context, layoutRes, customListener, "optionspicker") {
    private val wheel1 = newWheel()
    private val wheel2 = newWheel()
    private val wheel3 = newWheel()
    private val labels = arrayOfNulls<List<String>>(3)

    /** Set by setPicker: the items of the second wheel for each item of the first. */
    private var linkedItems: List<List<T>>? = null

    init {
        wheel1.setOnValueChangedListener { _, _, _ ->
            linkedItems?.let { setItems(wheel2, 1, it.getOrNull(wheel1.value).orEmpty()) }
            notifyChanged()
        }
        wheel2.setOnValueChangedListener { _, _, _ -> notifyChanged() }
        wheel3.setOnValueChangedListener { _, _, _ -> notifyChanged() }
        wheel2.visibility = View.GONE
        wheel3.visibility = View.GONE
    }

    /** Linked wheels: options2Items[i] are shown when item i of the first wheel is selected. */
    fun setPicker(options1Items: List<T>, options2Items: List<List<T>>) {
        linkedItems = options2Items
        setItems(wheel1, 0, options1Items)
        setItems(wheel2, 1, options2Items.getOrNull(wheel1.value).orEmpty())
        wheel2.visibility = View.VISIBLE
        wheel3.visibility = View.GONE
    }

    /** Independent wheels; a null third list hides the third wheel. */
    fun setNPicker(options1Items: List<T>, options2Items: List<T>, options3Items: List<T>?) {
        linkedItems = null
        setItems(wheel1, 0, options1Items)
        setItems(wheel2, 1, options2Items)
        wheel2.visibility = View.VISIBLE
        if (options3Items != null) {
            setItems(wheel3, 2, options3Items)
            wheel3.visibility = View.VISIBLE
        } else {
            wheel3.visibility = View.GONE
        }
    }

    fun setSelectOptions(option1: Int, option2: Int) {
        wheel1.value = option1.coerceIn(wheel1.minValue, wheel1.maxValue)
        linkedItems?.let { setItems(wheel2, 1, it.getOrNull(wheel1.value).orEmpty()) }
        wheel2.value = option2.coerceIn(wheel2.minValue, wheel2.maxValue)
    }

    /** Hands the selected indexes to the select listener. */
    fun returnData() {
        selectListener.onOptionsSelect(wheel1.value, wheel2.value, if (wheel3.visibility == View.VISIBLE) wheel3.value else 0, null)
    }

    private fun setItems(wheel: NumberPicker, index: Int, items: List<T>) {
        val text = items.map { it.toString() }
        if (text == labels[index]) return
        labels[index] = text
        wheel.setLabels(text)
    }

    private fun notifyChanged() {
        changeListener?.onOptionsSelectChanged(wheel1.value, wheel2.value, if (wheel3.visibility == View.VISIBLE) wheel3.value else 0)
    }
}
