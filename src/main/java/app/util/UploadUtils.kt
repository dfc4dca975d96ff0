package app.util

/**
 * The one uploader is com.valrerel.gayhub.tool.UploadUtils.
 */
typealias UploadUtils = com.valrerel.gayhub.tool.UploadUtils
