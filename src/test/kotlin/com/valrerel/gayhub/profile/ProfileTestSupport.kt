package com.valrerel.gayhub.profile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.waitUntil
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Backend
import stubs.backend.registerProfile

/** The backend with the profile group's handlers in place (another test class may have replaced some). */
fun profileBackend(): Backend = TestBackend.backend.also { registerProfile(it) }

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
