/*
 * Wraps a pickerview time picker that starts at the given date, or now when it is null, and is
 * limited to the span from 120 years ago up to the current moment. DateSelectListener carries the
 * chosen Date to the callback. The picker is built in the constructor but appears only when show()
 * is called.
 */
package app.ui.common

import android.content.Context
import android.view.View
import com.valrerel.gayhub.R
import java.util.Calendar
import java.util.Date

class DatePicker(
    context: Context,
    date: Date?,
    onSelected: (Date) -> Unit,
) {
    /**
     * This is lateinit so the layout's button listeners can refer to it; they run only after build
     * assigns it.
     */
    private lateinit var timePickerView: com.bigkoo.pickerview.view.TimePickerView

    init {
        timePickerView = com.bigkoo.pickerview.builder.TimePickerBuilder(context, DateSelectListener(onSelected))
            .setDate(Calendar.getInstance().also { it.time = date ?: Date() })
            .setRangDate(
                Calendar.getInstance().also { it.add(Calendar.YEAR, -120) },
                Calendar.getInstance(),
            )
            .setLayoutRes(R.layout.date_picker
            ) { view ->
                view.findViewById<View>(R.id.cancelButton).setOnClickListener {
                    timePickerView.dismiss()
                }
                view.findViewById<View>(R.id.finishButton).setOnClickListener {
                    // returnData reports the selection to DateSelectListener before the dialog is
                    // dismissed.
                    timePickerView.returnData()
                    timePickerView.dismiss()
                }
            }
            .build()
    }

    fun show() {
        timePickerView.show()
    }

    class DateSelectListener(private val onSelected: (Date) -> Unit) : com.bigkoo.pickerview.listener.OnTimeSelectListener {
        override fun onTimeSelect(date: Date, v: View?) {
            onSelected(date)
        }
    }
}
