/*
 * Builds the about screen with no extras and checks that it shows the version 1.0.0 and the
 * manifest's label in its two text views.
 */
package com.valrerel.gayhub.settings

import android.widget.TextView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.ui.settings.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsVersionAndTheManifestLabel() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.0.0", activity.findViewById<TextView>(R.id.versionText)!!.text.toString())
        assertEquals("GayHub", activity.findViewById<TextView>(R.id.appNameText)!!.text.toString())
    }
}
