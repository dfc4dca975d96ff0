/*
 * Starts PhotoViewerActivity with the image URIs and the start index as intent extras, under the
 * keys the activity reads back.
 */
package com.privifen.photoviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the full-screen viewer on the given images, starting at index.
 */
object PhotoViewer {
    internal const val EXTRA_URIS = "uris"
    internal const val EXTRA_INDEX = "index"

    fun open(context: Context, uris: ArrayList<Uri>, index: Int = 0) {
        val intent = Intent(context, PhotoViewerActivity::class.java)
            .putParcelableArrayListExtra(EXTRA_URIS, uris)
            .putExtra(EXTRA_INDEX, index)
        // A context that is not an Activity, such as the application, has no task to launch into,
        // so startActivity needs NEW_TASK there.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
