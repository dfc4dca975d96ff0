/*
 * Shows a two-column picker of heights from 120 to 220 cm and weights from 30 to 200 kg, then
 * passes the chosen labels to the callback. The same two lists go to setNPicker and to
 * HeightWeightSelectListener, so the indices the picker reports map back to the exact labels
 * shown. The dialog appears as soon as the object is constructed.
 */
package app.ui.common

import android.content.Context
import android.view.View
import com.valrerel.gayhub.R

class HeightWeightPicker(
    context: Context,
    height: String?,
    weight: String?,
    onSelected: (String, String) -> Unit,
) {
    private lateinit var optionsPickerView: com.bigkoo.pickerview.view.OptionsPickerView<String>

    init {
        // There are 101 entries, with index 0 as "120cm" and index 55 as "175cm".
        val heightList = (120..220).map { "${it}cm" }
        // There are 171 entries, with index 0 as "30kg" and index 40 as "70kg".
        val weightList = (30..200).map { "${it}kg" }
        optionsPickerView = com.bigkoo.pickerview.builder.OptionsPickerBuilder(
            context, HeightWeightSelectListener(onSelected, heightList, weightList)
        )
            .setLayoutRes(R.layout.city_picker
            ) { view ->
                view.findViewById<View>(R.id.cancelButton).setOnClickListener {
                    optionsPickerView.dismiss()
                }
                view.findViewById<View>(R.id.finishButton).setOnClickListener {
                    optionsPickerView.returnData()
                    optionsPickerView.dismiss()
                }
            }
            .build()
        // The columns are independent, and the null third list leaves only two.
        optionsPickerView.setNPicker(heightList, weightList, null)
        if (height != null && height.isNotEmpty()) {
            // Inputs are bare numbers, so "175" becomes "175cm" at index 55 and "70" becomes
            // "70kg" at index 40; indexOf gives -1 for a value outside the list.
            optionsPickerView.setSelectOptions(heightList.indexOf(height + "cm"), weightList.indexOf(weight + "kg"))
        }
        optionsPickerView.show()
    }

    class HeightWeightSelectListener(
        private val onSelected: (String, String) -> Unit,
        private val heights: List<String>,
        private val weights: List<String>,
    ) : com.bigkoo.pickerview.listener.OnOptionsSelectListener {
        override fun onOptionsSelect(heightIndex: Int, weightIndex: Int, thirdIndex: Int, view: View?) {
            // The callback receives labels with units, such as "175cm" and "70kg", not the bare
            // numbers the constructor takes.
            onSelected(heights[heightIndex], weights[weightIndex])
        }
    }
}
