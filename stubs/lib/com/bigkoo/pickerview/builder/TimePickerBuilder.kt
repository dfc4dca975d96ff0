// Stand-in for Android-PickerView's builder (com.bigkoo.pickerview.builder.TimePickerBuilder),
// which is not served. build() inflates the custom layout and hands it to the CustomListener.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    /**
     * Left at 0, no layout is inflated and the picker has no confirm or cancel buttons, unlike
     * Android-PickerView, which then falls back to its own default layout.
     */
    private var layoutRes = 0
    private var customListener: CustomListener? = null
    private var date: Calendar? = null
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null

    fun setDate(date: Calendar): TimePickerBuilder {
        this.date = date
        return this
    }

    fun setRangDate(startDate: Calendar, endDate: Calendar): TimePickerBuilder {
        this.startDate = startDate
        this.endDate = endDate
        return this
    }

    fun setLayoutRes(res: Int, customListener: CustomListener): TimePickerBuilder {
        layoutRes = res
        this.customListener = customListener
        return this
    }

    fun build(): TimePickerView =
        TimePickerView(context, layoutRes, customListener, listener, date, startDate, endDate)
}
