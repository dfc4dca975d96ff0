package com.valrerel.gayhub.data.entity

/**
 * The envelope of every answer: { code, desc, data }. code 1 means success; -1009 an invalid token.
 */
data class ApiResponse<T>(val code: Int, val desc: String, val data: T?) {
    val isSuccessful: Boolean get() = code == 1
}
