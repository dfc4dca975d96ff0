package com.valrerel.gayhub.tool

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.reflect.KMutableProperty0

/**
 * Browsing further is asked for as the list scrolls down to a new last visible row; a refusal
 * undoes each downward scroll until the screen clears [blocked] again.
 */
class ScrollGate(
    private val blocked: KMutableProperty0<Boolean>,
    private val lastAsked: KMutableProperty0<Int>,
    private val request: (last: Int) -> Boolean
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        if (!blocked.get()) {
            val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            if (last == lastAsked.get()) return
            lastAsked.set(last)
            blocked.set(!request(last))
        }
        if (blocked.get()) {
            recyclerView.stopScroll()
            recyclerView.scrollBy(0, -dy)
        }
    }
}
