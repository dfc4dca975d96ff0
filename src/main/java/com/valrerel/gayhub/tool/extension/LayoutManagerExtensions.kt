/*
 * Sets the grid's span size lookup to one asking the given lambda for each position's span.
 */
package com.valrerel.gayhub.tool.extension

import androidx.recyclerview.widget.GridLayoutManager

inline fun GridLayoutManager.spanSizeLookup(crossinline spanSize: (position: Int) -> Int) {
    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int) = spanSize(position)
    }
}
