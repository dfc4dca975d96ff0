// Stand-in for CardStackView (com.yuyakaido.android.cardstackview), which is not served: a
// RecyclerView layout manager that stacks the cards from topPosition, each lower card smaller by
// scaleInterval and (stacked from the top) raised by translationInterval dp. The top card can be
// dragged sideways; dropped past a quarter of the width it is swiped away and the swipe is
// reported to the listener.
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

class CardStackLayoutManager(
    context: Context,
    private val listener: CardStackListener
) : RecyclerView.LayoutManager() {
    private val density = context.resources.displayMetrics.density
    private var directions = Direction.HORIZONTAL
    private var stackFrom = StackFrom.None
    private var translationInterval = 8f
    private var scaleInterval = 0.95f
    private val visibleCount = 3
    private var dragOffset = 0
    private var appearedPosition = -1

    var topPosition = 0
        private set

    fun setDirections(directions: List<Direction>) {
        this.directions = directions
    }

    fun setStackFrom(stackFrom: StackFrom) {
        this.stackFrom = stackFrom
    }

    fun setTranslationInterval(dp: Float) {
        translationInterval = dp
    }

    fun setScaleInterval(scale: Float) {
        scaleInterval = scale
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        // Added from the deepest card up, so the top card is drawn last, over the others.
        for (position in min(itemCount, topPosition + visibleCount) - 1 downTo topPosition) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val left = paddingLeft + (width - paddingLeft - paddingRight - getDecoratedMeasuredWidth(view)) / 2
            layoutDecoratedWithMargins(view, left, paddingTop,
                    left + getDecoratedMeasuredWidth(view), paddingTop + getDecoratedMeasuredHeight(view))
            val level = position - topPosition
            val scale = scaleInterval.pow(level)
            view.scaleX = scale
            view.scaleY = scale
            view.translationY = if (stackFrom == StackFrom.Top) -level * translationInterval * density else 0f
            view.translationX = if (level == 0) -dragOffset.toFloat() else 0f
        }
        if (topPosition < itemCount && topPosition != appearedPosition) {
            appearedPosition = topPosition
            listener.onCardAppeared(getChildAt(childCount - 1)!!, topPosition)
        }
    }

    override fun canScrollHorizontally() = directions.isNotEmpty()

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val top = getChildAt(childCount - 1) ?: return 0
        dragOffset += dx
        top.translationX = -dragOffset.toFloat()
        return dx
    }

    override fun onScrollStateChanged(state: Int) {
        if (state != RecyclerView.SCROLL_STATE_IDLE || dragOffset == 0) return
        // Dragging to the right scrolls by negative dx.
        val direction = if (dragOffset < 0) Direction.Right else Direction.Left
        val swiped = abs(dragOffset) > width / 4 && direction in directions
        dragOffset = 0
        if (swiped) topPosition += 1
        requestLayout()
        if (swiped) listener.onCardSwiped(direction)
    }

    override fun scrollToPosition(position: Int) {
        topPosition = position.coerceAtLeast(0)
        requestLayout()
    }

    // The top card keeps its place on the stack when the cards in front of it change.
    override fun onItemsRemoved(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        if (positionStart < topPosition) topPosition -= min(itemCount, topPosition - positionStart)
    }

    override fun onItemsAdded(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        if (positionStart < topPosition) topPosition += itemCount
    }

    override fun onItemsMoved(recyclerView: RecyclerView, from: Int, to: Int, itemCount: Int) {
        topPosition = when {
            from == topPosition -> to
            from < topPosition && to >= topPosition -> topPosition - 1
            from > topPosition && to <= topPosition -> topPosition + 1
            else -> topPosition
        }
    }
}
