/*
 * Shows the UploadImage marker as a static tile. Its only behaviour is the onClick handler,
 * attached once per holder at creation.
 */
package com.valrerel.gayhub.viewbinder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valrerel.gayhub.R

class UploadImageViewBinder(
    private val onClick: (View) -> Unit
) : InflateViewBinder<UploadImage>() {
  override fun onCreateViewHolder(
      inflater: LayoutInflater,
      parent: ViewGroup
  ): InflateViewHolder<UploadImage> {
    val holder = super.onCreateViewHolder(inflater, parent)
    holder.itemView.setOnClickListener(onClick)

    return holder
  }

  /**
   * Empty because the marker carries no data to show.
   */
  override fun onBind(holder: InflateViewHolder<UploadImage>, item: UploadImage) {
  }

  override val layoutId: Int
    get() = R.layout.item_upload_image
}
