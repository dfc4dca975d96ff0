// Stand-in for Luban (top.zibin.luban.Luban), the image compressor, which is not served.
// get() compresses synchronously with BitmapFactory: images over 100 KB are decoded with a power
// of two inSampleSize so that their long side comes to at most 1280 px and written as JPEG into
// the app's cache (luban_disk_cache). Smaller images, images that cannot be decoded (no native
// graphics, unknown format) and images the compression would not shrink are copied unchanged.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class Luban private constructor(private val context: Context) {
    private val providers = ArrayList<InputStreamProvider>()

    fun load(provider: InputStreamProvider): Luban {
        providers.add(provider)
        return this
    }

    fun load(path: String): Luban = load(object : InputStreamProvider {
        override fun getPath(): String = path

        override fun open(): InputStream = FileInputStream(path)
    })

    /** One file per loaded image, in load order. */
    @Throws(IOException::class)
    fun get(): List<File> {
        val dir = File(context.cacheDir, "luban_disk_cache")
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
        return providers.map { compress(it, dir) }
    }

    private fun compress(provider: InputStreamProvider, dir: File): File {
        val bytes = (provider.open() ?: throw IOException("cannot open ${provider.getPath()}")).use { it.readBytes() }
        val name = "${System.currentTimeMillis()}_${(Math.random() * 1000000).toInt()}"
        if (bytes.size > IGNORE_BYTES) {
            val jpeg = compressJpeg(bytes)
            if (jpeg != null && jpeg.size < bytes.size) {
                return File(dir, "$name.jpg").apply { writeBytes(jpeg) }
            }
        }
        val extension = provider.getPath().substringAfterLast('/').substringAfterLast('.', "")
        val suffix = if (extension.isEmpty() || extension.length > 5) ".jpg" else ".$extension"
        return File(dir, name + suffix).apply { writeBytes(bytes) }
    }

    /** The image scaled down and written as JPEG, or null when it cannot be decoded. */
    private fun compressJpeg(bytes: ByteArray): ByteArray? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            if (bitmap == null) {
                null
            } else {
                val out = ByteArrayOutputStream()
                val written = bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
                bitmap.recycle()
                if (written && out.size() > 0) out.toByteArray() else null
            }
        }
    } catch (e: Throwable) {
        // No native graphics on this machine (UnsatisfiedLinkError) or a broken image.
        null
    }

    companion object {
        private const val IGNORE_BYTES = 100 * 1024
        private const val MAX_SIDE = 1280
        private const val QUALITY = 60

        fun with(context: Context): Luban = Luban(context)
    }
}
