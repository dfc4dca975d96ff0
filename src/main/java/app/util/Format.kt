/*
 * Formats dates and numbers for display, building a new formatter on every call; date output uses
 * Chinese locale rules.
 */
package app.util

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.format(pattern: String = "yyyy-MM-dd HH:mm:ss"): String {
    val sdf = SimpleDateFormat(pattern, Locale.CHINA)
    return sdf.format(this)
}

fun Date.formatSocialStyle(): String {
    val c = Calendar.getInstance()
    c.time = this
    val today = Calendar.getInstance()
    val pattern = StringBuilder()
    // Another year gives yyyy-MM-dd HH:mm, the same year on another day gives MM-dd HH:mm, and the
    // same day of the same year gives the fixed prefix before HH:mm.
    pattern.run {
        // 本年?
        if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)) append("yyyy-MM-dd ")
        // 当年本天?
        else if (c.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR))
            append("MM-dd ")
        else append("今天 ")
    }
    return SimpleDateFormat(pattern.append("HH:mm").toString(), Locale.CHINA).format(this)
}

fun Number.format(pattern: String = ",##0.##"): String {
    return DecimalFormat(pattern).format(this)
}
