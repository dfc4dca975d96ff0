/*
 * Reads the URIs and the start index from the intent. It builds a ViewPager2 of full-size
 * ImageViews that Glide fills, with a position label in a FrameLayout. It then jumps to the
 * clamped index without animation, and a page-change callback keeps the label current.
 */
package com.privifen.photoviewer

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide

/**
 * The viewer's screen, built in code: the images in a pager over black, "n/total" at the bottom;
 * tapping an image closes it.
 */
class PhotoViewerActivity : AppCompatActivity() {

    lateinit var pager: ViewPager2
    lateinit var positionText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives an empty list: the pager shows no pages, and the label reads
        // "1/0".
        val uris: List<Uri> = intent.getParcelableArrayListExtra<Uri>(PhotoViewer.EXTRA_URIS).orEmpty()
        val index = intent.getIntExtra(PhotoViewer.EXTRA_INDEX, 0)

        pager = ViewPager2(this)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val image = ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setOnClickListener { finish() }
                }
                return object : RecyclerView.ViewHolder(image) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // itemView is always the ImageView built in onCreateViewHolder, so the cast holds,
                // and Glide.with(view) ties the load to this activity.
                Glide.with(holder.itemView).load(uris[position]).into(holder.itemView as ImageView)
            }

            override fun getItemCount(): Int = uris.size
        }
        positionText = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                positionText.text = "${position + 1}/${uris.size}"
            }
        })

        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(pager, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // The 24 dp margin is converted to pixels: at density 2.0 the label sits 48 px above
            // the bottom.
            addView(positionText, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = (24 * resources.displayMetrics.density).toInt() })
        })
        // Clamps the start index, e.g. index 7 with 3 images gives 2; maxOf keeps the upper bound
        // at 0 for an empty list, since coerceIn throws when max is below min.
        pager.setCurrentItem(index.coerceIn(0, maxOf(uris.size - 1, 0)), false)
        // Set directly because staying on page 0 may not fire onPageSelected, which would leave
        // the label empty.
        positionText.text = "${pager.currentItem + 1}/${uris.size}"
    }
}
