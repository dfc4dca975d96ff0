/*
 * Loads a Glide source into this ImageView after the caller's block customizes the request
 * builder.
 */
package com.valrerel.gayhub.tool.extension

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

fun ImageView.load(source: Any?, option: RequestBuilder<Drawable>.() -> Unit = {}) {
    Glide.with(this).load(source).apply(option).into(this)
}
