/*
 * Holds the community list's current mode and filter choices as LiveData, turning the age bounds
 * into yyyy-MM-dd birthday strings.
 */
package com.valrerel.gayhub.ui.community

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valrerel.gayhub.data.entity.Tag
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UserListViewModel : ViewModel() {
    var mode: CommunityFragment.Mode = CommunityFragment.Mode.RECOMMEND

    val bodyType = MutableLiveData<Tag>(UserFilterFragment.UNLIMITED_BODY_TYPE)
    val minAge = MutableLiveData<Int?>(null)
    val maxAge = MutableLiveData<Int?>(null)
    val job = MutableLiveData<String>("不限")
    val online = MutableLiveData<String>("不限")

    /**
     * The bounds swap: the oldest allowed age gives the earliest birthday, so maxAge feeds
     * minBirthday.
     */
    val minBirthday: String? get() = ageToBirthday(maxAge.value)

    val maxBirthday: String? get() = ageToBirthday(minAge.value)

    private fun ageToBirthday(age: Int?): String? {
        age ?: return null
        // Only the year moves, keeping today's month and day; age 30 subtracts 30 from the current
        // year.
        val end = Calendar.getInstance().apply { set(Calendar.YEAR, get(Calendar.YEAR) - age)}
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return dateFormat.format(end.time)
    }

}
