/*
 * Feeds a content Uri to Luban as an InputStreamProvider. It reports a file path for the image and
 * opens the image's bytes through the ContentResolver.
 */
package com.valrerel.gayhub.tool

import android.content.Context
import android.net.Uri
import android.os.Environment
import com.zhihu.matisse.internal.utils.PathUtils
import java.io.File
import java.io.InputStream
import kotlin.text.substringAfterLast
import top.zibin.luban.InputStreamProvider

class UriInputStreamProvider(private val context: Context, private val uri: Uri) : InputStreamProvider {
    override fun getPath(): String {
        try {
            return PathUtils.getPath(context, uri)
        } catch (e: Exception) {
            val name = uri.toString().substringAfterLast("/")
            val path: String
            val picFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name)
            if (picFile.exists()) {
                path = picFile.absolutePath
            } else {
                val appPicFile = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
                path = appPicFile.absolutePath
            }

            return path
        }
    }

    override fun open(): InputStream? {
        // May return null when the resolver cannot open the Uri.
        return context.getContentResolver().openInputStream(uri)
    }
}
