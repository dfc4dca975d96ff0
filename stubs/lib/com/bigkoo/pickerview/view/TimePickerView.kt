// Stand-in for Android-PickerView's time picker (com.bigkoo.pickerview.view.TimePickerView), which
// is not served: year, month and day NumberPicker wheels in a dialog, kept inside the range.
package com.bigkoo.pickerview.view

import android.content.Context
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView internal constructor(
    context: Context,
    layoutRes: Int,
    customListener: CustomListener?,
    private val selectListener: OnTimeSelectListener,
    date: Calendar?,
    startDate: Calendar?,
    endDate: Calendar?
) : BasePickerView(context, layoutRes, customListener, "timepicker") {
    private val year = newWheel()
    private val month = newWheel()
    private val day = newWheel()
    private val start: Calendar
    private val end: Calendar
    /** The selected date; its time of day is kept as given. */
    private val selected: Calendar = (date?.clone() as Calendar?) ?: Calendar.getInstance()

    init {
        // When no range is set, years here run from 100 before to 100 after the selected date.
        // Android-PickerView instead defaults to 1900 through 2100, so a date such as 1880 can be
        // picked here but not in the library.
        var from = startDate ?: (selected.clone() as Calendar).apply { add(Calendar.YEAR, -100) }
        var to = endDate ?: (selected.clone() as Calendar).apply { add(Calendar.YEAR, 100) }
        if (from.after(to)) from = to.also { to = from }
        start = from
        end = to
        if (selected.before(start)) selected.timeInMillis = start.timeInMillis
        if (selected.after(end)) selected.timeInMillis = end.timeInMillis

        year.setFormatter { "${it}年" }
        month.setFormatter { "${it}月" }
        day.setFormatter { "${it}日" }
        year.minValue = start.get(Calendar.YEAR)
        year.maxValue = end.get(Calendar.YEAR)
        year.value = selected.get(Calendar.YEAR)
        updateMonthAndDay(selected.get(Calendar.MONTH) + 1, selected.get(Calendar.DAY_OF_MONTH))
        year.setOnValueChangedListener { _, _, _ -> updateMonthAndDay(month.value, day.value) }
        month.setOnValueChangedListener { _, _, _ -> updateMonthAndDay(month.value, day.value) }
    }

    /** Narrows the month and day wheels to what the range allows for the selected year and month. */
    private fun updateMonthAndDay(wantedMonth: Int, wantedDay: Int) {
        val y = year.value
        val firstYear = y == start.get(Calendar.YEAR)
        val lastYear = y == end.get(Calendar.YEAR)
        month.minValue = 1
        month.maxValue = 12
        month.minValue = if (firstYear) start.get(Calendar.MONTH) + 1 else 1
        month.maxValue = if (lastYear) end.get(Calendar.MONTH) + 1 else 12
        month.value = wantedMonth.coerceIn(month.minValue, month.maxValue)

        val m = month.value
        val days = Calendar.getInstance().apply {
            clear()
            set(y, m - 1, 1)
        }.getActualMaximum(Calendar.DAY_OF_MONTH)
        day.minValue = 1
        day.maxValue = days
        day.minValue = if (firstYear && m == start.get(Calendar.MONTH) + 1) start.get(Calendar.DAY_OF_MONTH) else 1
        day.maxValue = if (lastYear && m == end.get(Calendar.MONTH) + 1) minOf(end.get(Calendar.DAY_OF_MONTH), days) else days
        day.value = wantedDay.coerceIn(day.minValue, day.maxValue)
    }

    /** Hands the selected date to the select listener. */
    fun returnData() {
        val result = selected.clone() as Calendar
        result.set(year.value, month.value - 1, day.value)
        selectListener.onTimeSelect(result.time, null)
    }
}
