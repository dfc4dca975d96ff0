package com.valrerel.gayhub.moment

import android.app.Activity
import android.app.Dialog
import android.view.View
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
import stubs.backend.StoredUser
import com.valrerel.gayhub.signIn
import com.valrerel.gayhub.data.entity.Authorization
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

/**
 * Signs in a second user in the same test. Signing out first clears user and vip, so signIn
 * waits for the new user's vip too (else its answer may arrive after the test and leave the
 * LiveData's posted value pending for the next tests).
 */
fun signInAnother(setup: StoredUser.() -> Unit = {}): Authorization {
    Globals.auth.value = null
    return signIn(setup)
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

/** findViewById for Kotlin 2 tests, where its result is platform-nullable. */
fun <V : View> Activity.view(id: Int): V = findViewById<V>(id)!!

fun <V : View> View.view(id: Int): V = findViewById<V>(id)!!
