/*
 * Wraps a Single so that a LoadingDialog shows when it is subscribed and is dismissed once it
 * succeeds, fails or is disposed. Both steps are posted to the activity's UI thread.
 */
package app.util

import android.app.Activity
import app.ui.common.LoadingDialog
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

class LoadingDialogTransformer<T>(
  private val activity: Activity
) : SingleTransformer<T, T> {

  override fun apply(upstream: Single<T>): SingleSource<T> {
    // The dialog is created once per apply call, so repeated subscriptions to the returned Single
    // share this one dialog.
    val dialog = LoadingDialog(activity)
    return upstream
        .doOnSubscribe {
          activity.runOnUiThread {
            dialog.show()
          }
        }
        .doFinally {
          activity.runOnUiThread {
            dialog.dismiss()
          }
        }
  }
}
