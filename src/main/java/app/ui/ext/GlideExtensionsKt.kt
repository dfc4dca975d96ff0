/*
 * Loads any Glide model into this ImageView and lets the caller adjust the request through the
 * options lambda before Glide targets the view.
 */
package app.ui.ext

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

fun ImageView.load(model: Any?, options: (RequestBuilder<Drawable>) -> Unit = DefaultRequestOption) {
    Glide.with(this)
            .load(model)
            .apply(options)
            .into(this)
}
