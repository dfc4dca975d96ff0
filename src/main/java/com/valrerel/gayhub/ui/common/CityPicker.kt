/*
 * Loads a province-to-city list from the cities.json asset on an IO thread, then builds and shows
 * a linked two-level options picker on the main thread. The picker exists only once loading
 * finishes, and constructing the class is what displays it; there is no separate show call. The
 * custom layout's cancel button just dismisses, while finish first pushes the current wheel
 * positions to onSelected, which receives the chosen city name.
 */
package com.valrerel.gayhub.ui.common

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.valrerel.gayhub.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class CityPicker(context: Context, city: String?, onSelected: (selected: String) -> Unit) {

  private lateinit var optionsPickerView: OptionsPickerView<String>

  init {
    // Provinces and their cities are read from assets off the main thread
    Single.fromCallable {
      val gson = Gson()
      // The asset must be a JSON array of objects, each with a "name" string and a "cities" string
      // array; any other shape throws inside the callable before the picker is built.
      val jsonArray = context.getAssets().open("cities.json").reader().use { gson.fromJson<JsonArray>(it, JsonArray::class.java) }

      val provinceData = ArrayList<String>(jsonArray.size())
      val citiesData = ArrayList<List<String>>(jsonArray.size())

      for (el in jsonArray) {
        val provinceJson = el.asJsonObject
        provinceData.add(provinceJson.get("name").asString)
        citiesData.add(provinceJson.get("cities").asJsonArray.map { it.asString })
      }

      // The two lists are index-aligned: citiesData[i] holds the cities of provinceData[i], which
      // the callback relies on when reading it.second[options1][option2].
      provinceData to citiesData
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy {
          optionsPickerView = OptionsPickerBuilder(context, { options1, option2, options3, v ->
            onSelected(it.second[options1][option2])
          })
              .setLayoutRes(R.layout.city_picker, {
                val finishButton = it.findViewById<View>(R.id.finishButton)

                it.findViewById<View>(R.id.cancelButton).setOnClickListener {
                  // optionsPickerView has already been assigned by build() before any button click
                  // can run this.
                  optionsPickerView.dismiss()
                }

                finishButton.setOnClickListener {
                  optionsPickerView.returnData()
                  optionsPickerView.dismiss()
                }
              })
              .build()

          optionsPickerView.setPicker(it.first, it.second)

          // Preselect the province and city matching the given city name
          if (!city.isNullOrEmpty()) {
            it.second.forEachIndexed { index, cities ->
              val cityIndex = cities.indexOf(city)
              // If the name occurs in several provinces, later matches overwrite earlier ones, so
              // the last matching province is selected.
              if (cityIndex >= 0) {
                optionsPickerView.setSelectOptions(index, cityIndex)
              }
            }
          }

          optionsPickerView.show()
        }
  }
}
