/*
 * Runs a callback when a single tap in a RecyclerView lands on empty space rather than on an item
 * view.
 */
package com.valrerel.gayhub.tool.extension

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.addOnClickListener(onClick: () -> Unit) {
    class OnClickTouchListener : GestureDetector.SimpleOnGestureListener(), RecyclerView.OnItemTouchListener {
        private val gestureDetector = GestureDetector(context.applicationContext, this)
        private var childView: View? = null

        override fun onSingleTapUp(e: MotionEvent) = true.also { if (childView == null) onClick() }

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // The detector runs before childView is updated, so the check in onSingleTapUp sees
            // the child under the previous event, such as the down.
            this.gestureDetector.onTouchEvent(e)
            this.childView = this@addOnClickListener.findChildViewUnder(e.x, e.y)
            // Returning false never claims the gesture, so items and scrolling still get every
            // touch.
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {  }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {  }
    }
    addOnItemTouchListener(OnClickTouchListener())
}
