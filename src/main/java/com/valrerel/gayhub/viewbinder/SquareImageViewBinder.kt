/*
 * Shows one image Uri in a square item, with optional rounded corners, a tap callback and a delete
 * button. All three options are fixed at construction and wired once per holder in
 * onCreateViewHolder. onDelete also decides which layout is inflated.
 */
package com.valrerel.gayhub.viewbinder

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.tool.extension.setRoundedRadius

class SquareImageViewBinder(
    private val roundedRadius: Int? = null,
    private val onClick: ((position: Int) -> Unit)? = null,
    private val onDelete: ((position: Int) -> Unit)? = null
) : InflateViewBinder<Uri>() {

  override fun onCreateViewHolder(
      inflater: LayoutInflater,
      parent: ViewGroup
  ): InflateViewHolder<Uri> {
    return super.onCreateViewHolder(inflater, parent).apply {
      if (roundedRadius != null) {
        itemView.setRoundedRadius(roundedRadius)
      }
      if (onClick != null) {
        // adapterPosition is read when the click happens, so the callback gets the holder's
        // current position rather than one captured at creation.
        itemView.setOnClickListener { onClick.invoke(adapterPosition) }
      }
      if (onDelete != null) {
        // Only the deleteable layout is looked up for deleteButton, because it is used exactly
        // when onDelete is non-null.
        containerView.findViewById<ImageButton>(R.id.deleteButton)
          .setOnClickListener { onDelete.invoke(adapterPosition) }
      }
    }
  }

  override fun onBind(holder: InflateViewHolder<Uri>, item: Uri) {
    val squareImage = holder.containerView.findViewById<ImageView>(R.id.squareImage)
    Glide.with(squareImage).load(item).into(squareImage)
  }

  override val layoutId: Int
    get() {
      return if (onDelete == null) R.layout.item_square_image
      else R.layout.item_square_image_deleteable
    }
}
