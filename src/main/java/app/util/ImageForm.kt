/*
 * Turns a RecyclerView into a three-column grid of picked image Uris, followed by an add button
 * while fewer than maxCount images are shown. Assigning images diffs the adapter to the new list.
 * Deleting a cell reassigns images, so it also goes through the setter. Tapping the add button
 * only calls onClickAdd; the caller must assign the new list.
 */
package app.util

import android.content.res.Resources
import android.net.Uri
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.AddButtonItem
import app.binder.AddButtonViewBinder
import app.binder.ImageItemBinder
import g.o.a.k.diff.IdDiffCallback
import g.o.a.k.diff.MultiTypeDiffAdapter

class ImageForm(
        recyclerView: RecyclerView,
        val maxCount: Int = 9,
        private val onClickAdd: () -> Unit) {

    private val adapter = MultiTypeDiffAdapter()

    var images: List<Uri> = emptyList()
        set(value) {
            field = value
            // With the default maxCount of 9, eight images give nine cells including the add
            // button, while nine images give nine cells with no add button.
            adapter.getDiff(if (value.size < maxCount) value + AddButtonItem else value)
        }

    init {
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 3)
        // This is 10 dp in pixels from the system display density; a density of 3 gives 30 px.
        val spacing = (Resources.getSystem().displayMetrics.density * 10).toInt()
        recyclerView.addItemDecoration(SpaceItemDecoration(spacing))
        // Uris are diffed by their own equality, so adding the same Uri twice counts as one
        // identity.
        adapter.register(Uri::class.java, ImageItemBinder(
                spacing = (Resources.getSystem().displayMetrics.density * 4).toInt(),
                onClick = {
                    g.p.b.b.a(recyclerView.context, ArrayList<Uri>(images), it)
                },
                onClickDelete = { index ->
                    images = images.toMutableList().also { it.removeAt(index) }
                })
                , IdDiffCallback { it: Uri -> it })
        adapter.register(AddButtonItem::class.java, AddButtonViewBinder { onClickAdd() }, IdDiffCallback { it: AddButtonItem -> it })
        recyclerView.adapter = adapter
        // This starts with only the add button, matching the empty initial images list.
        adapter.getDiff(listOf(AddButtonItem))
    }

}
