package com.valrerel.gayhub.java

import android.app.Activity
import android.app.Dialog
import com.valrerel.gayhub.ui.common.LoadingDialog

/**
 * One shared modal progress dialog for the sign-in page: shown while one-click sign-in runs.
 */
object CommonProgressDialog {
    private var dialog: Dialog? = null

    @JvmStatic
    fun showProgressDialog(activity: Activity) {
        dismissProgressDialog()
        dialog = LoadingDialog(activity).apply { show() }
    }

    @JvmStatic
    fun dismissProgressDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
