// Stand-in for Luban's input interface (top.zibin.luban.InputStreamProvider), which is not served.
package top.zibin.luban

import java.io.IOException
import java.io.InputStream

interface InputStreamProvider {
    /** Where the image comes from; its extension names the kind of image. */
    fun getPath(): String

    @Throws(IOException::class)
    fun open(): InputStream?
}
