/*
 * Shows the app's version name and label after inflating the about layout, reading both from the
 * package manager's entry for the app's own package.
 */
package com.valrerel.gayhub.ui.settings

import android.content.pm.PackageManager
import android.os.Bundle
import com.valrerel.gayhub.R
import com.valrerel.gayhub.ui.common.BackableActivity
import kotlinx.android.synthetic.main.activity_about.*
import timber.log.Timber

class AboutActivity : BackableActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionText.text = packageInfo.versionName
            // loadLabel also resolves a label given as a string resource.
            appNameText.text = packageInfo.applicationInfo.loadLabel(packageManager)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the lookup fails, both texts keep whatever the layout sets, and the error is only
            // logged.
            Timber.e(e)
        }
    }
}
