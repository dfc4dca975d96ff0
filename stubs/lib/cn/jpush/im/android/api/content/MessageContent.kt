// Stand-in for JMessage's message contents (cn.jpush.im.android.api.content, JPush IM SDK, not
// available here). Media contents point at real local files; an image gets a real thumbnail file.
package cn.jpush.im.android.api.content

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.enums.ContentType
import java.io.File

abstract class MessageContent {
    internal abstract val contentType: ContentType
}

class TextContent(val text: String) : MessageContent() {
    override val contentType get() = ContentType.text
}

class PromptContent internal constructor(val promptText: String) : MessageContent() {
    override val contentType get() = ContentType.prompt
}

abstract class MediaContent(file: File) : MessageContent() {
    val localPath: String? = file.absolutePath
}

class VoiceContent(file: File, val duration: Int) : MediaContent(file) {
    override val contentType get() = ContentType.voice
}

/** The thumbnail is the image scaled to about 200 px (a copy when the file cannot be decoded). */
class ImageContent(file: File) : MediaContent(file) {
    override val contentType get() = ContentType.image

    val localThumbnailPath: String? = makeThumbnail(file).absolutePath

    private fun makeThumbnail(file: File): File {
        val thumb = File(JMessageClient.mediaDir(file), "thumb_" + System.nanoTime() + "_" + file.name)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 200) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        if (bitmap == null) return file.copyTo(thumb)
        thumb.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return thumb
    }
}
