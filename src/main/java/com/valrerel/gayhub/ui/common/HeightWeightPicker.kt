/*
 * Builds two independent wheels of heights from 120 to 220 cm and weights from 30 to 200 kg, shows
 * them at once on construction, and hands the chosen labels to onSelected.
 */
package com.valrerel.gayhub.ui.common

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.valrerel.gayhub.R

class HeightWeightPicker(context: Context, height: String?, weight: String?, onSelected: (height: String, weight: String) -> Unit) {

  private lateinit var optionsPickerView: OptionsPickerView<String>

  init {
    // The lists hold 101 heights and 171 weights with the unit suffix; index i is 120+i cm, so
    // index 55 is "175cm".
    val heights = (120..220).map { "${it}cm" }
    val weights = (30..200).map { "${it}kg" }

    optionsPickerView = OptionsPickerBuilder(context, { options1, option2, options3, _ ->
      onSelected(heights[options1], weights[option2])
    })
        .setLayoutRes(R.layout.city_picker, {
          val finishButton = it.findViewById<View>(R.id.finishButton)

          it.findViewById<View>(R.id.cancelButton).setOnClickListener {
            optionsPickerView.dismiss()
          }

          finishButton.setOnClickListener {
            optionsPickerView.returnData()
            optionsPickerView.dismiss()
          }
        })
        .build()

    optionsPickerView.setNPicker(heights, weights, null)

    // Inputs are bare numbers with the suffix appended before lookup, so height "175" selects
    // index 55; the callback returns suffixed strings such as "175cm".
    if (!height.isNullOrEmpty()) {
      optionsPickerView.setSelectOptions(
          heights.indexOf("${height}cm"),
          weights.indexOf("${weight}kg"))
    }

    optionsPickerView.show()
  }
}
