/*
 * Renders the data-less UploadImageItem as an item_upload_image view whose clicks all go to the
 * supplied callback, which receives the clicked view.
 */
package app.binder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valrerel.gayhub.R
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder

/**
 * 上传图片的按钮
 */
class UploadImageViewBinder(
    private val onClick: (View) -> Unit
) : InflateViewBinder<UploadImageItem>() {

    override val layoutId = R.layout.item_upload_image

    /**
     * Nothing to bind, since the single item carries no data.
     */
    override fun onBind(holder: InflateViewHolder<UploadImageItem>, item: UploadImageItem) {

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<UploadImageItem> {
        return super.onCreateViewHolder(inflater, parent).apply {
            itemView.setOnClickListener(onClick)
        }
    }
}
