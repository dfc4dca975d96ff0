// Stand-in for Matisse's capture settings (com.zhihu.matisse.internal.entity.CaptureStrategy),
// which is not served.
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String)
