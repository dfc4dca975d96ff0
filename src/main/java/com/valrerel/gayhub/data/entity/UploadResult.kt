package com.valrerel.gayhub.data.entity

/**
 * The upload answer: the stored file's key.
 */
data class UploadResult(val key: String, val hash: String? = null)
