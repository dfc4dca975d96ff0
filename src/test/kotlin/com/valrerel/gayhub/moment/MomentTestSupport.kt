package com.valrerel.gayhub.moment

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.ui.moment.MomentDetailActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StoredMoment
import stubs.backend.moments

/** A 1x1 PNG that Glide can load without a network. */
const val PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="

/** A moment of the signed-in user, put straight into the backend's store (setup only). */
fun postMoment(content: String, imgs: List<String> = emptyList()): String {
    val uid = Globals.auth.value!!.baseInfo.uid
    val store = TestBackend.backend.store
    return synchronized(store) {
        StoredMoment(store.nextId().toLong(), uid, content, imgs, System.currentTimeMillis() / 1000)
            .also { store.moments.add(it) }.did.toString()
    }
}

/** Opens the detail the way the route does: an ACTION_VIEW of floo://gayhub.com/moment?id=. */
fun openDetail(did: String, comment: Boolean = false): ActivityController<MomentDetailActivity> {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Routes.moment(did, comment)))
        .setClass(GayHubApp.instance, MomentDetailActivity::class.java)
    return Robolectric.buildActivity(MomentDetailActivity::class.java, intent).setup()
}

/** Picks the item of the latest shown list dialog. */
fun chooseInLatestDialog(text: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    val list: ListView = dialog.listView
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == text }
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
