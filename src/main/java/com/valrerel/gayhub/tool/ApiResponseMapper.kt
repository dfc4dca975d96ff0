/*
 * Used in RxJava map to unwrap an ApiResponse, returning its data or throwing ApiResponseException
 * when unsuccessful or data is null.
 */
package com.valrerel.gayhub.tool

import com.valrerel.gayhub.data.entity.ApiResponse
import com.valrerel.gayhub.exception.ApiResponseException
import io.reactivex.functions.Function

class ApiResponseMapper<T> : Function<ApiResponse<T>, T> {

    override fun apply(response: ApiResponse<T>): T {
        if (response.isSuccessful && response.data != null) {
            return response.data
        } else {
            throw ApiResponseException(response)
        }
    }
}
