// Stand-in for RxPaper2 (com.pacoworks.rxpaper2), which is not served here: written from the
// app's calls only. Each book is a folder under the app's files dir, each key a Gson JSON file
// holding the value's class name and the value, so stored values survive a restart.
package com.pacoworks.rxpaper2

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File
import java.io.FileNotFoundException

class RxPaperBook private constructor(private val name: String) {

    private fun file(key: String): File {
        val base = checkNotNull(filesDir) { "RxPaperBook.init(context) was not called" }
        return File(File(base, "rxpaper/$name"), "$key.json")
    }

    /** Emits the stored value; errors when the key has none. */
    fun <T> read(key: String): Single<T> = Single.fromCallable {
        val file = file(key)
        if (!file.exists()) throw FileNotFoundException("no value for $key in book $name")
        val stored = gson.fromJson(file.readText(), JsonObject::class.java)
        @Suppress("UNCHECKED_CAST")
        gson.fromJson(stored.get("value"), Class.forName(stored.get("type").asString)) as T
    }

    /** Emits the stored value, or defaultValue when the key has none. */
    fun <T> read(key: String, defaultValue: T): Single<T> =
        read<T>(key).onErrorReturn { if (it is FileNotFoundException) defaultValue else throw it }

    fun <T> write(key: String, value: T): Completable = Completable.fromAction {
        val stored = JsonObject()
        stored.addProperty("type", (value as Any).javaClass.name)
        stored.add("value", gson.toJsonTree(value))
        val file = file(key)
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "$key.tmp")
        temp.writeText(gson.toJson(stored))
        if (!temp.renameTo(file)) {
            file.delete()
            temp.renameTo(file)
        }
    }

    fun delete(key: String): Completable = Completable.fromAction { file(key).delete() }

    companion object {
        private const val DEFAULT_BOOK = "io.paperdb"
        private val gson = Gson()
        private var filesDir: File? = null

        @JvmStatic
        fun init(context: Context) {
            filesDir = context.applicationContext.filesDir
        }

        @JvmStatic
        fun with(): RxPaperBook = RxPaperBook(DEFAULT_BOOK)

        @JvmStatic
        fun with(book: String): RxPaperBook = RxPaperBook(book)
    }
}
