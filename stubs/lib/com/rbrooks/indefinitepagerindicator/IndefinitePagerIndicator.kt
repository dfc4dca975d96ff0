// Stand-in for IndefinitePagerIndicator (com.rbrooks.indefinitepagerindicator), which is not
// served: a View drawing one dot per item of the RecyclerView it is attached to, the current
// item's dot highlighted. With many items it shows a window of dots around the current one, the
// outer dots smaller.
package com.rbrooks.indefinitepagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class IndefinitePagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val density = resources.displayMetrics.density
    private val dotRadius = 4 * density
    private val smallDotRadius = 2.5f * density
    private val dotSpacing = 8 * density
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val unselectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x80FFFFFF.toInt() }

    private var recyclerView: RecyclerView? = null
    private var observedAdapter: RecyclerView.Adapter<*>? = null

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            requestLayout()
            invalidate()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            watchAdapter()
            invalidate()
        }
    }

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
        watchAdapter()
        requestLayout()
        invalidate()
    }

    /** Follows the RecyclerView's current adapter, which may be set after attaching. */
    private fun watchAdapter() {
        val adapter = recyclerView?.adapter
        if (adapter === observedAdapter) return
        observedAdapter?.unregisterAdapterDataObserver(dataObserver)
        observedAdapter = adapter
        adapter?.registerAdapterDataObserver(dataObserver)
        requestLayout()
    }

    private fun itemCount(): Int = recyclerView?.adapter?.itemCount ?: 0

    /** The item that fills most of the RecyclerView. */
    private fun currentPosition(): Int {
        val manager = recyclerView?.layoutManager as? LinearLayoutManager ?: return 0
        val completely = manager.findFirstCompletelyVisibleItemPosition()
        if (completely != RecyclerView.NO_POSITION) return completely
        val first = manager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return 0
        val view = manager.findViewByPosition(first) ?: return first
        val horizontal = manager.orientation == RecyclerView.HORIZONTAL
        val shown = if (horizontal) view.right else view.bottom
        val size = if (horizontal) view.width else view.height
        return if (size > 0 && shown < size / 2) first + 1 else first
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dots = minOf(itemCount(), MAX_DOTS)
        val width = (paddingLeft + paddingRight + dots * 2 * dotRadius + maxOf(dots - 1, 0) * dotSpacing).toInt()
        val height = (paddingTop + paddingBottom + 2 * dotRadius).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = itemCount()
        if (count == 0) return
        val current = currentPosition().coerceIn(0, count - 1)
        val dots = minOf(count, MAX_DOTS)
        // The window of items that get a dot, with the current item as near its middle as fits.
        val first = (current - dots / 2).coerceIn(0, count - dots)
        val step = 2 * dotRadius + dotSpacing
        val startX = (width - (dots * 2 * dotRadius + (dots - 1) * dotSpacing)) / 2 + dotRadius
        val cy = height / 2f
        for (i in 0 until dots) {
            val position = first + i
            // Edge dots shrink when more items lie beyond them.
            val small = (i == 0 && first > 0) || (i == dots - 1 && first + dots < count)
            canvas.drawCircle(
                startX + i * step,
                cy,
                if (small) smallDotRadius else dotRadius,
                if (position == current) selectedPaint else unselectedPaint
            )
        }
    }

    private companion object {
        const val MAX_DOTS = 7
    }
}
