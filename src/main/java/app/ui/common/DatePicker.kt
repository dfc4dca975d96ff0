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
     * lateinit because the button handlers capture this field before the builder returns.
     */
    private lateinit var timePickerView: g.c.a.h.c

    init {
        // Unlike CityPicker, nothing is displayed until show() is called.
        timePickerView = g.c.a.d.b(context, DateSelectListener(onSelected))
            .a(Calendar.getInstance().also { it.time = date ?: Date() })
            .a(
                Calendar.getInstance().also { it.set(Calendar.YEAR, -120) },
                Calendar.getInstance(),
            )
            .a(R.layout.date_picker
            ) { view ->
                view.findViewById<View>(R.id.cancelButton).setOnClickListener {
                    timePickerView.b()
                }
                view.findViewById<View>(R.id.finishButton).setOnClickListener {
                    timePickerView.n()
                    timePickerView.b()
                }
            }
            .a()
    }

    fun show() {
        timePickerView.l()
    }

    /**
     * Passes only the date on; the View argument is ignored.
     */
    class DateSelectListener(private val onSelected: (Date) -> Unit) : g.c.a.f.g_2 {
        override fun a(date: Date, v: View?) {
            onSelected(date)
        }
    }
}
