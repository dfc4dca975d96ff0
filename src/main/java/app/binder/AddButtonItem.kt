package app.binder

/**
 * 添加图片的占位
 */
object AddButtonItem
