/*
 * Reports and clears Glide's image disk cache without blocking the main thread. cacheSize builds a
 * new Single on each access, and cleanDiskCache builds a new Completable on each call; neither
 * does any work until it is subscribed. Both run their work on the io scheduler and deliver the
 * result on the main thread. The size is found by walking the cache folder recursively and
 * formatting the byte total with a unit.
 */
package app.util

import com.bumptech.glide.Glide
import com.valrerel.gayhub.GayHubApp
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.Callable

object GlideCacheUtils {

    /**
     * 获取Glide Disk 缓存大小
     */
    val cacheSize: Single<String>
        get() = Single.fromCallable(CacheSizeCallable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    /**
     * 清除Glide Disk 缓存
     */
    fun cleanDiskCache(): Completable {
        // Glide requires clearDiskCache to run on a background thread, which subscribeOn(io)
        // provides.
        return Completable.fromAction(CacheCleanAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    object CacheSizeCallable : Callable<String> {
        override fun call(): String {
            // This is the cache directory's "image_manager_disk_cache" folder, where Glide keeps
            // its disk cache by default.
            var cacheSize = getFolderSize(File(GayHubApp.getInstance().cacheDir.toString() + "/image_manager_disk_cache"))
            return getFormatSize(cacheSize.toDouble())
        }
    }

    object CacheCleanAction : Action {
        override fun run() {
            Glide.get(GayHubApp.getInstance()).clearDiskCache()
        }
    }

    /**
     * 获取指定文件夹内所有文件大小的和
     *
     * @param file file
     * @return size Long
     */
    private fun getFolderSize(file: File): Long {

        // The walk is depth-first and adds up the length of every plain file in every nested
        // folder.
        var size: Long = 0
        // A missing folder (nothing cached yet) counts as 0 bytes.
        val fileList = file.listFiles() ?: return 0

        // listFiles also returns null for a path that is a file rather than a folder, so such a
        // path counts as 0 bytes.
        fileList.forEach { subFile ->
            if (subFile.isDirectory) {
                size += getFolderSize(subFile)
            } else {
                size += subFile.length()
            }
        }

        return size
    }

    /**
     * 格式化单位
     *
     * @param size 大小
     * @return 带单位的缓存
     */
    private fun getFormatSize(size: Double): String {
        // Each step divides by 1024 and stops at the first unit whose value is at least 1. For
        // example, 500 bytes gives "500.0 Byte", and 1536 bytes gives 1.5 KB, shown as "1.50 KB".
        val kiloByte = size / 1024
        if (kiloByte < 1) {
            return "${size.toString()} Byte"
        }

        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            val result1 = BigDecimal(kiloByte.toString())
            // Going through BigDecimal rounds half-up to two places, so 1.005 becomes "1.01"
            // rather than a long binary-fraction string.
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + " KB"
        }

        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            val result2 = BigDecimal(megaByte.toString())
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + " MB"
        }

        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            val result3 = BigDecimal(gigaByte.toString())
            return (result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + " GB")
        }
        val result4 = BigDecimal(teraBytes)
        return (result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + " TB")


    }


}
