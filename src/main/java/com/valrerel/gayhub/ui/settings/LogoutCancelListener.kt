/*
 * A handler that ignores the dialog it receives, leaving cancel as dismissal.
 */
package com.valrerel.gayhub.ui.settings

import android.content.DialogInterface

internal object LogoutCancelListener : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        // ignored
    }
}
