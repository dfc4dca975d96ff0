/*
 * Shows a non-cancelable dialog with the dialog_loading layout in the LoadingDialog style.
 */
package app.ui.common

import android.app.Dialog
import android.content.Context
import com.valrerel.gayhub.R

class LoadingDialog(context: Context) : Dialog(context, R.style.LoadingDialog) {
    init {
        setContentView(R.layout.dialog_loading)
        setCancelable(false)
    }
}
