/*
 * Checks that PagingAdapterDelegate, wrapped around a plain adapter and attached to a
 * RecyclerView, reports inserts and removals consistently. A running count starts from the
 * delegate's first itemCount, adds each notified insert and subtracts each removal, and must equal
 * the current itemCount after every change. Rows is a bare adapter whose size the test sets by
 * hand before each notify.
 */
package com.valrerel.gayhub

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privifen.paging.PagingAdapterDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The paging wrapper: what it tells the list matches what it holds. */
@RunWith(RobolectricTestRunner::class)
class PagingTest {

    private class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * getItemCount returns this value; the loop changes it before notifying, so the wrapper
         * sees the new size when the event arrives.
         */
        var count = 0
        override fun getItemCount() = count
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    @Test
    fun footerHiddenOnEmptyListIsCountedWhenItemsComeAndGo() {
        val rows = Rows()
        val recyclerView = RecyclerView(GayHubApp.instance).apply { layoutManager = LinearLayoutManager(context) }
        val paging = PagingAdapterDelegate(rows).attach(recyclerView) {}
        var notified = paging.itemCount
        paging.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { notified += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { notified -= itemCount }
        })
        // Each pair is a start position and a size change; the size goes 0, 3, 5, 4, 0, so the
        // list passes from empty to filled and back to empty, where a footer hidden on an empty
        // list must be counted in or out.
        for ((start, change) in listOf(0 to 3, 3 to 2, 4 to -1, 0 to -4)) {
            rows.count += change
            if (change > 0) rows.notifyItemRangeInserted(start, change) else rows.notifyItemRangeRemoved(start, -change)
            assertEquals(paging.itemCount, notified)
        }
    }
}
