/*
 * Unchecked exception carrying a failed ApiResponse, with its desc as message.
 */
package com.valrerel.gayhub.exception

import com.valrerel.gayhub.data.entity.ApiResponse

class ApiResponseException(val apiResponse: ApiResponse<*>) : RuntimeException(apiResponse.desc)
