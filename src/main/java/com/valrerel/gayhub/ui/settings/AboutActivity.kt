package com.valrerel.gayhub.ui.settings

import android.content.pm.PackageManager
import android.os.Bundle
import com.valrerel.gayhub.R
import app.ui.common.BackableActivity
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BackableActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // This looks up the app's own package. If the lookup fails, both texts keep their layout
        // values.
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionText.text = packageInfo.versionName
            // nonLocalizedLabel is set only when the label is a literal string, not a resource
            // reference.
            appNameText.text = packageInfo.applicationInfo.nonLocalizedLabel
        } catch (e: PackageManager.NameNotFoundException) {
            t.a.b.e(e)
        }
    }
}
