package com.valrerel.gayhub.profile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.waitUntil
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Backend
import stubs.backend.StoredUser
import stubs.backend.registerProfile

/** The backend with the profile group's handlers in place (another test class may have replaced some). */
fun profileBackend(): Backend = TestBackend.backend.also { registerProfile(it) }

/** A user the signed-in user can look at. */
fun newUser(nickname: String): StoredUser = synchronized(TestBackend.backend.store) {
    TestBackend.backend.store.newUser(TestBackend.nextPhone()).apply { this.nickname = nickname; age = 25 }
}

/** Starts the screen a floo URL opens (as Floo starts it: ACTION_VIEW with the URL). */
fun <T : Activity> launch(type: Class<T>, url: String): ActivityController<T> =
    Robolectric.buildActivity(type, Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(GayHubApp.instance, type))
        .setup()

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/** Every view under root, depth first. */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

fun View.findText(text: String): TextView? = allViews().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

/** The dialog shown last. */
fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()!!

/** Taps the item with this text in the dialog shown last. */
fun clickInLatestDialog(text: String) {
    waitUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.findText(text) != null }
    latestDialog().window!!.decorView.findText(text)!!.performClick()
}

/** Lays the list's rows out (on a tall enough area) so that they can be tapped. */
fun RecyclerView.layOut(): RecyclerView {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return this
}

/** The texts of a list's rows once it has laid them out. */
fun RecyclerView.rowTexts(id: Int): List<String> {
    layOut()
    return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
}
