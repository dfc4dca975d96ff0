package com.valrerel.gayhub.java

import android.view.View

/**
 * A click listener that ignores a second click coming too quickly after the last one: that click
 * goes to OnMoreErrorClick instead of OnMoreClick.
 */
abstract class NoMoreClickListener : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View?) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime
            OnMoreClick(v)
        } else {
            OnMoreErrorClick()
        }
    }

    abstract fun OnMoreClick(view: View?)

    abstract fun OnMoreErrorClick()

    companion object {
        private const val MIN_CLICK_DELAY_TIME = 1000
    }
}
