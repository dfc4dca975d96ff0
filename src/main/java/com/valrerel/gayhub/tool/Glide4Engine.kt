/*
 * Implements Matisse's ImageEngine with Glide, each call building one request from the given
 * context. Thumbnails decode as bitmaps and are center-cropped to a square, full images fit inside
 * the requested box at high priority, and GIFs decode as animated GIFs.
 */
package com.valrerel.gayhub.tool

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.zhihu.matisse.engine.ImageEngine

/**
 * Matisse's image engine backed by Glide. Thumbnails are square: resize is used for both sides.
 */
object Glide4Engine : ImageEngine {

    override fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        Glide.with(context)
            .asBitmap()
            .load(uri)
            .placeholder(placeholder)
            .override(resize, resize)
            .centerCrop()
            .into(imageView)
    }

    /**
     * Goes through the asBitmap path, so a GIF thumbnail shows a still frame rather than
     * animating.
     */
    override fun loadGifThumbnail(context: Context, resize: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) =
        loadThumbnail(context, resize, placeholder, imageView, uri)

    override fun loadImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        Glide.with(context)
            .load(uri)
            .override(resizeX, resizeY)
            .priority(Priority.HIGH)
            .fitCenter()
            .into(imageView)
    }

    /**
     * asGif decodes the file as an animation; override limits its decoded size to the requested
     * box.
     */
    override fun loadGifImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        Glide.with(context)
            .asGif()
            .load(uri)
            .override(resizeX, resizeY)
            .priority(Priority.HIGH)
            .into(imageView)
    }

    override fun supportAnimatedGif(): Boolean = true
}
