/*
 * Does nothing when called with a dialog, so cancelling just dismisses it.
 */
package com.valrerel.gayhub.ui.settings

import android.content.DialogInterface

internal object DestroyAccountCancelListener : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        // ignored
    }
}
