/*
 * Extension functions that format dates with Locale.CHINA and numbers with DecimalFormat patterns.
 */
package com.valrerel.gayhub.tool

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.format(pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
        SimpleDateFormat(pattern, Locale.CHINA).format(this)

/**
 * Picks a pattern by comparing the date with now. Another year gives yyyy-MM-dd HH:mm, another day
 * gives MM-dd HH:mm, and the same day puts a fixed literal before HH:mm.
 */
fun Date.formatSocialStyle(): String {
    val date = this
    val nowCalendar = Calendar.getInstance()
    val targetCalendar = Calendar.getInstance().apply {
        time = date
    }

    val pattern = StringBuilder().let {
        when {
            targetCalendar[Calendar.YEAR] != nowCalendar[Calendar.YEAR] -> it.append("yyyy-MM-dd ")
            targetCalendar[Calendar.DAY_OF_YEAR] != nowCalendar[Calendar.DAY_OF_YEAR] -> it.append("MM-dd ")
            else -> it.append("\u4eca\u5929 ")
        }
        it
    }.append("HH:mm")
            .toString()

    val format = SimpleDateFormat(pattern, Locale.CHINA)
    return format.format(this)
}

/**
 * The default pattern groups thousands and keeps up to two decimals, so 1234567.891 becomes
 * 1,234,567.89.
 */
fun Number.format(pattern: String = ",##0.##"): String = DecimalFormat(pattern).format(this)
