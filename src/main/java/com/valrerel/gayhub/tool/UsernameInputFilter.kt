/*
 * Limits username input to 12 characters in total, of which at most 8 may fall in U+4E00–U+9FA5.
 * The check runs on each edit and keeps as much of the insertion as fits.
 */
package com.valrerel.gayhub.tool

import android.text.InputFilter
import android.text.Spanned

class UsernameInputFilter : InputFilter {
    private val max = 12
    /**
     * Gives 8, because 12 * 2 = 24 and 24 / 3 = 8.
     */
    private val maxChinese = max * 2 / 3

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {

        val destBuilder = StringBuilder()
        // Rebuilds the text as it will be after the edit, leaving out the dstart until dend range
        // that the insertion replaces.
        for (i in dest.indices) {
            val c = dest[i]
            if (!(dstart <= i && dend > i)) {
                destBuilder.append(c)
            }
        }
        val destLength = destBuilder.length
        val destChineseLength = getChineseLength(destBuilder)

        val sourceBuilder = StringBuilder()

        val sourceSequence = source.subSequence(start, end)
        for (i in 0 until sourceSequence.length) {
            val c = sourceSequence[i]
            // Stops at the first character that breaks either limit and returns the accepted
            // prefix. For example, with "abc" already present, a 12-letter paste keeps 9 letters.
            // If nothing fits, it returns "" and the input is rejected.
            if (destLength + sourceBuilder.length >= max || (isChinese(c) && destChineseLength + getChineseLength(sourceBuilder) >= maxChinese)) {
                return sourceBuilder.toString()
            } else {
                sourceBuilder.append(c)
            }
        }

        // Null tells the framework to accept the whole insertion unchanged.
        return null
    }

    private fun getChineseLength(text: CharSequence): Int {
        var chineseLength = 0
        for (i in 0 until text.length) {
            if (isChinese(text[i])) {
                chineseLength++
            }
        }
        return chineseLength
    }

    private fun isChinese(c: Char): Boolean {
        return c in '\u4E00'..'\u9FA5'
    }
}
