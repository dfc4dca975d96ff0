/*
 * Wraps a Single so that a LoadingDialog is shown on the Activity's UI thread when the Single is
 * subscribed and dismissed when it succeeds, fails or is disposed.
 */
package com.valrerel.gayhub.tool

import android.app.Activity
import com.valrerel.gayhub.ui.common.LoadingDialog
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

class LoadingDialogTransformer<T>(
    private val activity: Activity,
) : SingleTransformer<T, T> {

    override fun apply(upstream: Single<T>): SingleSource<T> {
        // One dialog is created per apply call and is shared by every subscription to the returned
        // Single.
        val loading = LoadingDialog(activity)

        return upstream
            .doOnSubscribe {
                activity.runOnUiThread { loading.show() }
            }
            .doFinally {
                activity.runOnUiThread { loading.dismiss() }
            }
    }
}
