/*
 * Uploads a file in two steps: it fetches an upload token, then posts the file as a multipart
 * "file" part with that token, and finally joins domain with the returned key. A failed token
 * response ends the Single with an ApiException before any upload starts.
 */
package app.util

import app.network.Repository
import com.valrerel.gayhub.data.entity.UploadResult
import io.reactivex.Single
import io.reactivex.functions.Function
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object FileUploader {
	
	private const val domain = "http://img.example"
	
	fun upload(file: File): Single<String> {
		return Repository.api.getUploadToken()
			.map(ApiResponseMapper())
			.flatMap(UploadRequestMapper(file))
			.map(UploadUrlMapper)
	}
	
	private class UploadRequestMapper(
		private val file: File,
	) : Function<String, Single<UploadResult>> {
		override fun apply(token: String): Single<UploadResult> {
			return uploadWithToken(token)
		}
		
		private fun uploadWithToken(token: String): Single<UploadResult> {
			return Repository.api.uploadFile(
				seedToken = token,
				file = MultipartBody.Part.createFormData(
					"file",
					"",
					file.asRequestBody(null)
				)
			)
		}
	}
	
	private object UploadUrlMapper : Function<UploadResult, String> {
		override fun apply(result: UploadResult): String {
			return "$domain/${result.key}"
		}
	}

}
