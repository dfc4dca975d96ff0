/*
 * Sets span sizes on a GridLayoutManager from a lambda by wrapping it in a SpanSizeLookup that
 * forwards each adapter position.
 */
package app.ui.ext

import androidx.recyclerview.widget.GridLayoutManager

fun GridLayoutManager.setSpanSizeLookup(spanSize: (position: Int) -> Int) {
    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int = spanSize(position)
    }
}
