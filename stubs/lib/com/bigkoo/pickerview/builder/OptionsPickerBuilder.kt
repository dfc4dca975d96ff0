// Stand-in for Android-PickerView's builder (com.bigkoo.pickerview.builder.OptionsPickerBuilder),
// which is not served. build() inflates the custom layout and hands it to the CustomListener.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context, private val listener: OnOptionsSelectListener) {
    /**
     * When setLayoutRes is never called, this stub's dialog holds only the wheels, with no confirm
     * or cancel buttons, unlike the library's default layout.
     */
    private var layoutRes = 0
    private var customListener: CustomListener? = null
    private var changeListener: OnOptionsSelectChangeListener? = null

    fun setLayoutRes(res: Int, customListener: CustomListener): OptionsPickerBuilder {
        layoutRes = res
        this.customListener = customListener
        return this
    }

    fun setOptionsSelectChangeListener(listener: OnOptionsSelectChangeListener): OptionsPickerBuilder {
        changeListener = listener
        return this
    }

    fun <T> build(): OptionsPickerView<T> =
        OptionsPickerView(context, layoutRes, customListener, listener, changeListener)
}
