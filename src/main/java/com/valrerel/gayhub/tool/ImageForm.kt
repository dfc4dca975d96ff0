/*
 * Shows picked image Uris in a three-column RecyclerView grid, followed by an add tile while fewer
 * than maxCount images are shown. Callers assign images, and the setter pushes that list into a
 * MultiTypeDiffAdapter that has one binder per item type. Tapping an image opens the whole list in
 * PhotoViewer at that index, long-pressing removes it, and the add tile calls onClickAdd.
 */
package com.valrerel.gayhub.tool

import android.content.res.Resources
import android.net.Uri
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter
import com.valrerel.gayhub.viewbinder.AddButton
import com.valrerel.gayhub.viewbinder.AddButtonViewBinder
import com.valrerel.gayhub.viewbinder.SquareImageViewBinder
import com.privifen.photoviewer.PhotoViewer

class ImageForm(
        recyclerView: RecyclerView,
        val maxCount: Int = 9,
        private val onClickAdd: () -> Unit
) {
    init {
        val context = recyclerView.context
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        // 10 dp in pixels, using the system display density, for the gap between grid cells.
        val space = (10 * Resources.getSystem().displayMetrics.density).toInt()
        recyclerView.addItemDecoration(ItemSpacingDecoration(space))
    }

    private val adapter = MultiTypeDiffAdapter()
    var images: List<Uri> = emptyList()
        set(value) {
            field = value
            // With maxCount 9, eight images give nine tiles, the last being the add tile, while
            // nine images give nine tiles and no add tile.
            adapter.items = if (value.size < maxCount) value + AddButton else value
        }

    init {
        recyclerView.apply {
            val onClickImage = { index: Int ->
                PhotoViewer.open(recyclerView.context, ArrayList(images), index)
            }
            // Removal reassigns images through the setter, so the add tile comes back once the
            // count drops below maxCount.
            val onLongClickImage = { index: Int ->
                images = images.toMutableList().apply { removeAt(index) }
            }
            val spaceInPixel = (4 * Resources.getSystem().displayMetrics.density).toInt()
            this@ImageForm.adapter.register(
                    Uri::class.java, SquareImageViewBinder(spaceInPixel, onClickImage, onLongClickImage),
                    IdDiffCallback { it }
            )
            this@ImageForm.adapter.register(AddButton::class.java, AddButtonViewBinder({ onClickAdd() }),
                    IdDiffCallback { it })
            this.adapter = this@ImageForm.adapter
        }
        // Starts with only the add tile, because images is empty and its setter has not run yet.
        adapter.items = listOf(AddButton)
    }
}
