package com.valrerel.gayhub.settings

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.waitUntil
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StoredUser

/** A user the signed-in user can block. */
fun newUser(nickname: String): StoredUser = synchronized(TestBackend.backend.store) {
    TestBackend.backend.store.newUser(TestBackend.nextPhone()).apply { this.nickname = nickname }
}

/** The server's (blocker uid, blocked uid) pairs, as `black` keeps them. */
fun blocks(): MutableSet<Pair<String, String>> =
    TestBackend.backend.store.bag("blocks") { linkedSetOf<Pair<String, String>>() }

/** The alert shown last (Anko's alert is an appcompat AlertDialog). */
fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

/** Taps OK in the alert shown last. */
fun confirmLatestAlert() {
    waitUntil { latestAlert()?.isShowing == true }
    latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

/** Lays the list's rows out so that they can be read and tapped. */
fun RecyclerView.layOut(): RecyclerView {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return this
}

fun RecyclerView.rowTexts(id: Int): List<String> {
    layOut()
    return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
}

fun RecyclerView.row(index: Int): View = layOut().findViewHolderForAdapterPosition(index)!!.itemView
