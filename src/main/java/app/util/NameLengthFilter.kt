/*
 * Caps typed input by replaying the new characters against what would remain of the field. filter
 * rebuilds the text outside the replaced range dstart..dend, then accepts source characters one by
 * one until either cap is reached. It returns the accepted prefix, or null to keep the input
 * unchanged; an empty prefix rejects the input entirely.
 */
package app.util

import android.text.InputFilter
import android.text.Spanned

// Allows at most maxLength characters, of which at most maxCjkCount are CJK ideographs.
class NameLengthFilter : InputFilter {
	
	private val maxLength = 12
	private val maxCjkCount = 8
	
	override fun filter(
		source: CharSequence,
		start: Int,
		end: Int,
		dest: Spanned,
		dstart: Int,
		dend: Int,
	): CharSequence? {
		val remaining = StringBuilder().apply {
			dest.forEachIndexed { j, char ->
				if (j < dstart || j >= dend) {
					append(char)
				}
			}
		}
		var remainingLength = remaining.length
		var remainingCjkCount = remaining
			.countCjk()
		val toCursor = StringBuilder()
		source.subSequence(start, end)
			.forEach { c ->
				if (remainingLength >= maxLength || c.isCjk && remainingCjkCount >= maxCjkCount) {
					return toCursor.toString()
				}
				toCursor.append(c)
				remainingLength += 1
				if (c.isCjk) {
					remainingCjkCount += 1
				}
			}
		return null
	}
	
	private fun CharSequence.countCjk(): Int {
		return indices.count { get(it).isCjk }
	}
	
	private val Char.isCjk: Boolean
		get() {
			// Only UTF-16 chars in U+4E00..U+9FA5 count as CJK.
			return code in (0x4E00..0x9FA5)
		}
}
