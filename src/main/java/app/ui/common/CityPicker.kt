/*
 * Shows a province-then-city picker dialog built from the bundled cities.json asset and passes the
 * chosen city name to the callback. CityLoader parses the asset on an RxJava io thread. The picker
 * is only built, preselected and shown on the main thread once the pair of province names and
 * per-province city lists arrives. The constructor does all of this itself, so there is no
 * separate show call.
 */
package app.ui.common

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.valrerel.gayhub.R
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.Callable

/**
 * The Disposable returned by subscribeBy is not kept, so the lint check for unused results is
 * silenced here.
 */
@SuppressLint("CheckResult")
class CityPicker(
    context: Context,
    city: String?,
    onSelected: (String) -> Unit,
) {
    /**
     * This is lateinit because it is assigned inside the Rx callback, and the layout's button
     * listeners refer to it; those listeners can only run after build has assigned it.
     */
    private lateinit var optionsPickerView: com.bigkoo.pickerview.view.OptionsPickerView<String>

    init {
        Single.fromCallable(CityLoader(context))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeBy {
                // Only the city name reaches the callback, looked up in the same lists given to
                // setPicker, e.g. provinceIndex 2 and cityIndex 0 give it.second[2][0].
                optionsPickerView =
                    com.bigkoo.pickerview.builder.OptionsPickerBuilder(context) { provinceIndex, cityIndex, _, _ ->
                        onSelected(it.second.get(provinceIndex).get(cityIndex))
                    }
                        .setLayoutRes(R.layout.city_picker
                        ) { view ->
                            view.findViewById<View>(R.id.cancelButton).setOnClickListener {
                                optionsPickerView.dismiss()
                            }
                            view.findViewById<View>(R.id.finishButton).setOnClickListener {
                                // returnData hands the current selection to the select listener
                                // before the dialog is dismissed.
                                optionsPickerView.returnData()
                                optionsPickerView.dismiss()
                            }
                        }
                        .build()
                // Provinces fill the first column and each province's city list the second; both
                // lists get one entry per JSON element, so their indices line up.
                optionsPickerView.setPicker(it.first, it.second)
                // Preselect every province entry that contains the given city
                if (city != null && city.isNotEmpty()) {
                    for (i in it.second.indices) {
                        val children = it.second[i]
                        // This is an exact string match, and indexOf gives -1 when the province
                        // does not list the city, so nothing is selected for it.
                        val j = children.indexOf(city)
                        if (j >= 0) {
                            optionsPickerView.setSelectOptions(i, j)
                        }
                    }
                }
                optionsPickerView.show()
            }
    }

    // Reads the province names and their city lists from the bundled cities.json asset
    class CityLoader(private val context: Context) :
        Callable<Pair<ArrayList<String>, ArrayList<List<String>>>> {
        override fun call(): Pair<ArrayList<String>, ArrayList<List<String>>> {
            val gson = Gson()
            // use closes the reader even when parsing throws, and any exception surfaces as an
            // error of the Single.
            val entries = context.assets.open("cities.json").reader().use {
                gson.fromJson(it, JsonArray::class.java)
            }
            val provinces = ArrayList<String>(entries.size())
            val cities = ArrayList<List<String>>(entries.size())
            for (entry in entries) {
                val province = entry.asJsonObject
                // Each element must be an object with a "name" string and a "cities" array of
                // strings; a missing key makes the lookup null, and the call throws.
                provinces.add(province["name"].asString)
                cities.add(province["cities"].asJsonArray.map { it.asString })
            }
            return Pair(provinces, cities)
        }
    }
}
