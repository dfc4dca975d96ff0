/*
 * Uploads a local image file and emits the public URL where it can be read. It first requests an
 * upload token, then sends the file under a generated name, and finally joins the key the server
 * returns onto the file domain.
 */
package com.valrerel.gayhub.tool

import com.valrerel.gayhub.data.Repository
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UploadUtils {
    /**
     * Holds 62 characters: a–z, A–Z and 0–9.
     */
    private val source: List<Char> = (('a'..'z') + ('A'..'Z') + ('0'..'9'))
    // SimpleDateFormat is not thread-safe, and token responses arrive on several io threads.
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * With the setting gayhub.api, uploaded files are served back by that server under files/.
     */
    private val domain: String = System.getProperty("gayhub.api")?.let { "${it}files" } ?: "http://cdn.app.example"

    fun upload(file: File): Single<String> {
        return Repository.restApi.get_qiniu_token()
            .map(ApiResponseMapper())
            .flatMap { token ->
                val key = (1..8).map { source.random() }.joinToString("")
                val path = "${synchronized(dateFormat) { dateFormat.format(Date()) }}_$key.png"
                // The file is sent without a media type, and the same path is used as both the key
                // field and the file name.
                Repository.restApi.upload(
                    token = token,
                    key = MultipartBody.Part.createFormData("key", path),
                    image = MultipartBody.Part.createFormData(
                        "file",
                        path,
                        RequestBody.create(null, file)
                    )
                )
            }
            .map { "$domain/${it.key}" }
    }
}
