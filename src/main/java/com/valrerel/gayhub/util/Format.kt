package com.valrerel.gayhub.util

import java.util.Date
import com.valrerel.gayhub.tool.format as toolFormat

/**
 * The names these screens import; they forward to com.valrerel.gayhub.tool.format.
 */
fun Date.format(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = toolFormat(pattern)

fun Date.format3(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = toolFormat(pattern)

fun Number.format2(pattern: String = ",##0.##"): String = toolFormat(pattern)
