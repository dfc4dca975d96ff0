/*
 * Binds LabelImage items to a square image with a text label on top. Each holder gets rounded
 * corners and a click listener once, when it is created. onBind then loads item.uri through Glide
 * and writes item.label into moreCountText. Clicks report only the adapter position, so the
 * callback must look the item up itself.
 */
package com.valrerel.gayhub.viewbinder

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.LabelImage
import com.valrerel.gayhub.tool.extension.setRoundedRadius
import com.valrerel.gayhub.widget.SquareImageView

class LabelImageViewBinder(private val onClick: ((Int) -> Unit)) : InflateViewBinder<LabelImage>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<LabelImage> {
        val vh = super.onCreateViewHolder(inflater, parent)
        // Converts 4 dp to pixels with the system density, truncated, so density 3.0 gives 12 px.
        val radius = (4 * Resources.getSystem().displayMetrics.density).toInt()
        vh.itemView.setRoundedRadius(radius)
        vh.itemView.setOnClickListener {
            // The position is read at click time, so it follows later moves. It is
            // RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
            onClick(vh.adapterPosition)
        }
        return vh
    }

    override fun onBind(holder: InflateViewHolder<LabelImage>, item: LabelImage) {
        val momentImage: ImageView = holder.containerView.findViewById<SquareImageView>(R.id.momentImage)
        Glide.with(momentImage).load(item.uri).into(momentImage)

        holder.containerView.findViewById<TextView>(R.id.moreCountText).text = item.label
    }

    override val layoutId: Int
        get() = R.layout.item_label_image
}
