/*
 * Binds each Uri of the pager to an ImageView through Glide, with a listener that acts only on
 * failure.
 */
package com.valrerel.gayhub.ui.moment

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.valrerel.gayhub.R
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder

/**
 * One full-size page of the moment's image pager; a load that fails hands its Uri to onUrlError.
 */
class ImageItemBinder(private val onUrlError: (Uri) -> Unit) : InflateViewBinder<Uri>() {

  override fun onBind(holder: InflateViewHolder<Uri>, item: Uri) {
    val image = holder.containerView.findViewById<ImageView>(R.id.pagerImage)
    // Glide.with(image) scopes the request to the view, and into(image) replaces any earlier load
    // on a recycled view.
    Glide.with(image)
      .load(item)
      .listener(object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
          onUrlError(item)
          // Returning false lets Glide go on with its normal failure handling for the target after
          // the callback runs.
          return false
        }

        // Returning false here too means Glide itself sets the drawable on the view.
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean = false
      })
      .into(image)
  }

  override val layoutId: Int
    get() = R.layout.item_pager_image
}
