// Stand-in for Umeng share (com.umeng.socialize.ShareAction), a service not reachable here.
// open() hands the card on to the platform share sheet: ACTION_SEND text/plain with the title
// as subject and title, description and link as text, wrapped in a chooser. The platforms of the
// display list are left to the sheet, which lists whatever the device can share to.
package com.umeng.socialize

import android.app.Activity
import android.content.Intent
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

class ShareAction(private val activity: Activity) {
    private var web: UMWeb? = null

    fun withMedia(web: UMWeb): ShareAction {
        this.web = web
        return this
    }

    fun setDisplayList(vararg list: SHARE_MEDIA): ShareAction = this

    fun open() {
        val web = this.web ?: return
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, web.title)
            .putExtra(Intent.EXTRA_TITLE, web.title)
            .putExtra(Intent.EXTRA_TEXT, "${web.title}\n${web.description}\n${web.url}")
        activity.startActivity(Intent.createChooser(send, web.title))
    }
}
