/*
 * A loading dialog that back presses and outside taps cannot close; it must be dismissed from
 * code.
 */
package com.valrerel.gayhub.ui.common

import android.app.Dialog
import android.content.Context
import com.valrerel.gayhub.R

class LoadingDialog(context: Context) : Dialog(context, R.style.LoadingDialog) {
  init {
    setContentView(R.layout.dialog_loading)
    setCancelable(false)
  }
}
