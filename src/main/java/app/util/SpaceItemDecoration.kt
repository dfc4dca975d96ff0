/*
 * Adds spacing between RecyclerView items by setting item offsets, chosen by layout manager type.
 * Grid layouts split the gap across spans and give every row after the first a leading gap. Linear
 * layouts put the gap before every item except the first. Other layout managers get no offsets.
 */
package app.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class SpaceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // This can be RecyclerView.NO_POSITION (-1) for a view that is being removed; the linear
        // branch then adds no gap.
        val itemPosition = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager

        // GridLayoutManager must be tested first, because it is a subclass of LinearLayoutManager.
        when (layoutManager) {
            is GridLayoutManager -> applyGridOffsets(outRect, itemPosition, layoutManager)
            is LinearLayoutManager -> applyLinearOffsets(outRect, itemPosition, layoutManager)
        }
    }

    /**
     * Applies space offsets for GridLayoutManager.
     */
    private fun applyGridOffsets(outRect: Rect, itemPosition: Int, layoutManager: GridLayoutManager) {
        val spanCount = layoutManager.spanCount
        val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(itemPosition, spanCount)

        val totalGap = (spanCount - 1) * spacing
        // Integer division happens before toFloat. For example, spacing 10 and spanCount 3 give
        // totalGap 20 and spacingPerItem 6.0, not 6.67.
        val spacingPerItem = (totalGap / spanCount).toFloat()
        // For a middle column with spacing 12, spanCount 3 and spanIndex 1, currentSpacing is 4,
        // so left is 4 and right is 8 - 4 = 4.
        val currentSpacing = (spacing * spanIndex / spanCount).toFloat()

        // Only items one span wide get offsets; wider items keep zero insets.
        if (layoutManager.orientation == RecyclerView.VERTICAL && layoutManager.spanSizeLookup.getSpanSize(itemPosition) == 1) {
            // Positions at or beyond spanCount are always past the first row, so they get a top
            // gap.
            if (itemPosition + 1 > spanCount) {
                outRect.top = spacing
            } else {
                // Earlier positions can still wrap when items span several columns. With spanCount
                // 3 and sizes 2, 1, 1, position 2 sums to 4 > 3 and so starts a second row.
                val spans = (0..itemPosition).map { layoutManager.spanSizeLookup.getSpanSize(it) }
                if (spans.sum() > spanCount) {
                    outRect.top = spacing
                }
            }
            when (spanIndex) {
                // Edge columns get the gap only on their inner side.
                0 -> outRect.right = spacingPerItem.roundToInt()
                spanCount - 1 -> outRect.left = spacingPerItem.roundToInt()
                else -> {
                    outRect.left = currentSpacing.roundToInt()
                    outRect.right = (spacingPerItem - currentSpacing).roundToInt()
                }
            }
        } else if (layoutManager.orientation == RecyclerView.HORIZONTAL && layoutManager.spanSizeLookup.getSpanSize(itemPosition) == 1) {
            // Horizontal grids mirror the vertical case: left takes the place of top, and
            // top/bottom take the place of left/right.
            if (itemPosition + 1 > spanCount) {
                outRect.left = spacing
            } else {
                val spans = (0..itemPosition).map { layoutManager.spanSizeLookup.getSpanSize(it) }
                if (spans.sum() > spanCount) {
                    outRect.left = spacing
                }
            }
            when (spanIndex) {
                0 -> outRect.bottom = spacingPerItem.roundToInt()
                spanCount - 1 -> outRect.top = spacingPerItem.roundToInt()
                else -> {
                    outRect.top = currentSpacing.roundToInt()
                    outRect.bottom = (spacingPerItem - currentSpacing).roundToInt()
                }
            }
        }
    }

    /**
     * Applies space offsets for LinearLayoutManager.
     */
    private fun applyLinearOffsets(outRect: Rect, itemPosition: Int, layoutManager: LinearLayoutManager) {
        if (layoutManager.orientation == RecyclerView.VERTICAL) {
            // Only items after the first get a leading gap, so spacing appears between items and
            // never before the list.
            if (itemPosition > 0) outRect.top = spacing
        } else if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            if (itemPosition > 0) outRect.left = spacing
        }
    }
}
