// Stand-in for Matisse's selection builder (com.zhihu.matisse.SelectionCreator), which is not
// served. forResult starts the platform picker (ACTION_GET_CONTENT, several items when more than
// one may be chosen) for the caller's onActivityResult.
package com.zhihu.matisse

import android.content.Intent
import com.zhihu.matisse.engine.ImageEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

class SelectionCreator internal constructor(
    private val matisse: Matisse,
    private val mimeTypes: Set<MimeType>
) {
    private var maxSelectable = 1

    /** The platform picker shows only the chosen types in any case. */
    fun showSingleMediaType(showSingleMediaType: Boolean): SelectionCreator = this

    /** The platform picker numbers nothing; kept for the callers. */
    fun countable(countable: Boolean): SelectionCreator = this

    /** The platform picker offers its own sources (camera apps among them, where the device has any). */
    fun capture(enable: Boolean): SelectionCreator = this

    fun captureStrategy(captureStrategy: CaptureStrategy): SelectionCreator = this

    fun maxSelectable(maxSelectable: Int): SelectionCreator {
        this.maxSelectable = maxSelectable
        return this
    }

    /** The platform picker draws its own thumbnails, so the engine is not used. */
    fun imageEngine(imageEngine: ImageEngine): SelectionCreator = this

    fun forResult(requestCode: Int) {
        val types = mimeTypes.map { it.mimeTypeName }.toTypedArray()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (types.size == 1) types[0] else "image/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, types)
        if (maxSelectable > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        matisse.startForResult(intent, requestCode)
    }
}
