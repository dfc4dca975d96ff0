/*
 * Shows an options picker with two wheels, a minimum and a maximum age, and reports the pair to
 * onSelected when the picker returns its data. Null on either side means no bound and gets the
 * same label on both wheels. Whenever the minimum wheel moves, the maximum list is rebuilt to
 * start one above it and both wheels are reloaded, so a maximum index always has to be read
 * against the current maxAge.
 */
package com.valrerel.gayhub.ui.common

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.valrerel.gayhub.R

class AgePicker(context: Context,
                selectedMin: Int? = null,
                selectedMax: Int? = null,
                onSelected: (Int?, Int?) -> Unit
                )
{
    /**
     * Index 0 is null, followed by 18 through 80, so 64 entries in all.
     */
    private val minAge: List<Int?> = listOf<Int?>(null) + (18..80).toList()
    /**
     * Starts one above the minimum, or at 18 with no minimum, and ends with null; for minimum 30
     * that is 31..80 then null, 51 entries.
     */
    var maxAge = ((selectedMin?.plus(1) ?: 18)..80).toList() + listOf<Int?>(null)

    private lateinit var optionsPickerView: OptionsPickerView<String>
    init {
        optionsPickerView = OptionsPickerBuilder(context, OnOptionsSelectListener { options1, options2, options3, v ->
            onSelected.invoke(minAge[options1], maxAge[options2])
        })
                .setLayoutRes(R.layout.age_picker) { v ->
                    v.findViewById<View>(R.id.cancelButton).setOnClickListener {
                        // Selects null on both wheels (index 0 and the last max index) and returns
                        // that, so cancelling clears both bounds.
                        optionsPickerView.setSelectOptions(0, maxAge.lastIndex)
                        optionsPickerView.returnData()
                        optionsPickerView.dismiss()
                    }

                    v.findViewById<View>(R.id.finishButton).setOnClickListener {
                        optionsPickerView.returnData()
                        optionsPickerView.dismiss()
                    }
                }
                .setOptionsSelectChangeListener(OnOptionsSelectChangeListener { options1, options2, options3 ->
                    val selectedMin = minAge[options1]
                    val selectedMax = maxAge[options2]
                    // Must be reassigned before setNPicker below, which reads it to fill the
                    // maximum wheel.
                    maxAge = ((selectedMin?.plus(1) ?: 18)..80).toList() + listOf<Int?>(null)
                    optionsPickerView.setNPicker(minAge.map { it?.toString() ?: "不限" }, maxAge.map { it?.toString() ?: "不限" }, null)
                    // A maximum no longer in the list (at or below the new minimum) moves to the
                    // lowest one left.
                    optionsPickerView.setSelectOptions(options1, maxAge.indexOf(selectedMax).coerceAtLeast(0))
                }).build()

        optionsPickerView.setNPicker(minAge.map { it?.toString() ?: "不限" }, maxAge.map { it?.toString() ?: "不限"  }, null)
        optionsPickerView.setSelectOptions(minAge.indexOf(selectedMin), maxAge.indexOf(selectedMax))

        optionsPickerView.show()
    }
}
