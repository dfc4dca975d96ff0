/*
 * Renders the data-less AddButtonItem placeholder as an item_add_button view with a fixed margin,
 * forwarding every click to the supplied callback.
 */
package app.binder

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.ext.setMargin
import com.valrerel.gayhub.R

/**
 * 添加图片按钮
 */
class AddButtonViewBinder(
    private val onClick: (View) -> Unit
) : InflateViewBinder<AddButtonItem>() {

    override fun getLayoutId() = R.layout.item_add_button

    override fun onBind(holder: BindingViewHolder<AddButtonItem>, item: AddButtonItem) {}

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): BindingViewHolder<AddButtonItem> {
        return super.onCreateViewHolder(inflater, parent).apply {
            // Four density-independent pixels converted with the system display density, e.g.
            // density 2.0 gives 8 px.
            itemView.setMargin((4 * Resources.getSystem().displayMetrics.density).toInt())
            itemView.setOnClickListener(onClick)
        }
    }
}
