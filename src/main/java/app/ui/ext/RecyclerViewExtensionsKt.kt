/*
 * Calls a callback when a RecyclerView is tapped outside any item. An item touch listener feeds
 * each event to a gesture detector and never intercepts, so items still get their own touches.
 */
package app.ui.ext

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.addOnClickListener(onClick: () -> Unit) {
    class ClickGestureListener : GestureDetector.SimpleOnGestureListener(), RecyclerView.OnItemTouchListener {
        private val gestureDetector: GestureDetector = GestureDetector(context.applicationContext, this)

        var childView: View? = null

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            // Only taps on the empty area (no child under the touch) count as a click.
            if (childView == null) {
                onClick()
            }
            return true
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

        }

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(e)
            // This runs after the detector, so on the up event onSingleTapUp checks the child
            // found under the previous event.
            childView = findChildViewUnder(e.x, e.y)
            return false
        }
    }
    addOnItemTouchListener(ClickGestureListener())
}
