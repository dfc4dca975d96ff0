/*
 * Sets per-item offsets so that grid or list items are separated by space pixels, with no extra
 * padding on the outer edges. getItemOffsets looks up the child's adapter position and branches on
 * the layout manager type. GridLayoutManager is checked first because it extends
 * LinearLayoutManager, and other managers get no offset. In a grid, only items whose span size is
 * 1 get offsets.
 */
package com.valrerel.gayhub.tool

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * An [RecyclerView.ItemDecoration] that can be applied to a [RecyclerView] to add a fixed-size
 * space between items for both [GridLayoutManager] and [LinearLayoutManager].
 *
 * @param space spacing between items in pixels
 */
class ItemSpacingDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
    ) {
        val itemPosition = parent.getChildAdapterPosition(view)
        when (val layoutManager = parent.layoutManager) {
            is GridLayoutManager -> getGridOffsets(outRect, itemPosition, layoutManager)
            is LinearLayoutManager -> getLinearOffsets(outRect, itemPosition, layoutManager)
        }
    }

    private fun getGridOffsets(
            outRect: Rect, itemPosition: Int,
            layoutManager: GridLayoutManager
    ) {
        val spanCount = layoutManager.spanCount
        val lookup = layoutManager.spanSizeLookup
        val spanIndex = lookup.getSpanIndex(itemPosition, spanCount)
        // The total each cell gives up is computed with integer division before the float
        // conversion: space 30 with three spans gives 30*2/3 = 20.
        val spaceStart = (space * (spanCount - 1) / spanCount).toFloat()
        // The leading share grows with the column. spanIndex 1 of 3 gives 30*1/3 = 10, so the
        // middle cell gets left 10 and right 20-10 = 10, and each gap adds up to 30 (first cell
        // right 20 plus middle cell left 10).
        val spaceEnd = space * spanIndex / spanCount
        if (layoutManager.orientation == RecyclerView.VERTICAL) {
            if (lookup.getSpanSize(itemPosition) == 1) {
                // Any position past the first spanCount items is treated as being below the first
                // row, so it gets the gap on top.
                if ((itemPosition + 1) > spanCount)
                    outRect.top = space
                else{
                    // Within the first spanCount positions, a row break still occurred if the span
                    // sizes up to and including this item add up to more than spanCount.
                    if (IntRange(0, itemPosition).map { lookup.getSpanSize(it) }.sum()>spanCount){
                        outRect.top = space
                    }
                }
                if (spanIndex == 0)
                    outRect.right = spaceStart.roundToInt()
                else if (spanIndex == spanCount - 1)
                    outRect.left = spaceStart.roundToInt()
                else {
                    outRect.left = spaceEnd
                    outRect.right = (spaceStart - spaceEnd).roundToInt()
                }
            }
        } else if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            // The same rules apply with the axes swapped: the gap goes before each column on the
            // left, and the span split is applied to top and bottom.
            if (lookup.getSpanSize(itemPosition) == 1) {
                if ((itemPosition + 1) > spanCount)
                    outRect.left = space
                else{
                    if (IntRange(0, itemPosition).map { lookup.getSpanSize(it) }.sum()>spanCount){
                        outRect.left = space
                    }
                }

                if (spanIndex == 0)
                    outRect.bottom = spaceStart.roundToInt()
                else if (spanIndex == spanCount - 1)
                    outRect.top = spaceStart.roundToInt()
                else {
                    outRect.top = spaceEnd
                    outRect.bottom = (spaceStart - spaceEnd).roundToInt()
                }
            }
        }
    }

    private fun getLinearOffsets(outRect: Rect, itemPosition: Int, layoutManager: LinearLayoutManager) {
        if (layoutManager.orientation == RecyclerView.VERTICAL) {
            // The first item gets no offset, so the gap only appears between items.
            if (itemPosition > 0)
                outRect.top = space
        } else if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            if (itemPosition > 0)
                outRect.left = space
        }
    }
}
