package app.binder

/**
 * 默认的上传图片按钮
 */
object UploadImageItem
