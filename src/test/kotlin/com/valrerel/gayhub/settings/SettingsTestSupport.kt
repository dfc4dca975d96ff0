package com.valrerel.gayhub.settings

import androidx.appcompat.app.AlertDialog
import com.valrerel.gayhub.TestBackend
import com.valrerel.gayhub.waitUntil
import org.robolectric.shadows.ShadowDialog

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
