/*
 * Unwraps an ApiResponse inside Rx chains, turning a failure or null data into an ApiException,
 * which ends the stream with an error.
 */
package app.util

import app.exception.ApiException
import com.valrerel.gayhub.data.entity.ApiResponse
import io.reactivex.functions.Function

class ApiResponseMapper<T : Any> : Function<ApiResponse<T>, T> {
	override fun apply(response: ApiResponse<T>): T {
		if (!response.isSuccessful || response.data == null) {
			throw ApiException(response)
		}
		return response.data!!
	}
}
