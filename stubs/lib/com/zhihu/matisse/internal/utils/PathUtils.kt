// Stand-in for Matisse's path helper (com.zhihu.matisse.internal.utils.PathUtils), which is not
// served. Gives a readable file path for a picked Uri: a file Uri's own path, a media item's file
// where the provider names one that can be read, else a copy of the content in the app's cache.
package com.zhihu.matisse.internal.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

object PathUtils {
    fun getPath(context: Context, uri: Uri): String {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path ?: throw FileNotFoundException(uri.toString())
        }
        val resolver = context.contentResolver
        @Suppress("DEPRECATION")
        val data = query(context, uri, MediaStore.MediaColumns.DATA)
        if (data != null && File(data).canRead()) return data

        val name = (query(context, uri, OpenableColumns.DISPLAY_NAME) ?: uri.lastPathSegment ?: "picked")
            .replace('/', '_')
        val dir = File(context.cacheDir, "picked")
        dir.mkdirs()
        val file = File(dir, "${System.currentTimeMillis()}_$name")
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.absolutePath
    }

    private fun query(context: Context, uri: Uri, column: String): String? = try {
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(column)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        }
    } catch (e: Exception) {
        // Providers that do not know the column refuse the query.
        null
    }
}
