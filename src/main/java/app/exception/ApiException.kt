/*
 * Wraps a failed API response, using its desc as the message.
 */
package app.exception

import com.valrerel.gayhub.data.entity.ApiResponse

class ApiException(
	val apiResponse: ApiResponse<*>,
) : RuntimeException(apiResponse.desc)
