/*
 * Wraps a date wheel picker that opens at the given date, or now when none is given, and limits
 * choices to the last 120 years up to the present. The picker is built in init but appears only
 * when show() is called. The finish button reports the selected Date through onSelected, and
 * cancel only dismisses.
 */
package com.valrerel.gayhub.ui.common

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.TimePickerView
import com.valrerel.gayhub.R
import java.util.Calendar
import java.util.Date

class DatePicker(context: Context, date: Date?, onSelected: (date: Date) -> Unit) {
    private lateinit var timePickerView: TimePickerView

    init {
        timePickerView = TimePickerBuilder(context, { date, _ ->
            onSelected(date)
        })
                .setDate(Calendar.getInstance().apply {
                    time = date ?: Date()
                })
                .setRangDate(Calendar.getInstance().apply {
                    // The lower bound is this same moment 120 years back; the upper bound is the
                    // current instant.
                    add(Calendar.YEAR, -120)
                }, Calendar.getInstance())
                .setLayoutRes(R.layout.date_picker, {
                    val finishButton = it.findViewById<View>(R.id.finishButton)

                    it.findViewById<View>(R.id.cancelButton).setOnClickListener {
                        timePickerView.dismiss()
                    }

                    finishButton.setOnClickListener {
                        timePickerView.returnData()
                        timePickerView.dismiss()
                    }
                })
                .build()
    }

    fun show() {
        timePickerView.show()
    }
}
