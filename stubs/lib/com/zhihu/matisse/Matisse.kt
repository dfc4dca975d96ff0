// Stand-in for Matisse (com.zhihu.matisse.Matisse), which is not served. Picking is handed on to
// the platform's image picker (ACTION_GET_CONTENT); obtainResult reads that picker's answer.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

class Matisse private constructor(
    internal val activity: Activity?,
    internal val fragment: Fragment?
) {
    fun choose(mimeTypes: Set<MimeType>): SelectionCreator = SelectionCreator(this, mimeTypes)

    internal fun startForResult(intent: Intent, requestCode: Int) {
        @Suppress("DEPRECATION")
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity!!.startActivityForResult(intent, requestCode)
    }

    companion object {
        fun from(activity: Activity): Matisse = Matisse(activity, null)

        fun from(fragment: Fragment): Matisse = Matisse(null, fragment)

        /** The picked items: every item of the result's clip data, else its data Uri. */
        fun obtainResult(data: Intent?): List<Uri> {
            if (data == null) return emptyList()
            val clip = data.clipData
            if (clip != null && clip.itemCount > 0) {
                return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
            }
            return listOfNotNull(data.data)
        }
    }
}
