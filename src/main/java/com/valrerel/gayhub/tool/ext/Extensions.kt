package com.valrerel.gayhub.tool.ext

import android.app.Activity
import com.uber.autodispose.SingleSubscribeProxy
import com.valrerel.gayhub.tool.extension.lightStatusBar
import com.valrerel.gayhub.tool.extension.subscribeBy
import io.reactivex.disposables.Disposable

/**
 * The names these screens import; they forward to com.valrerel.gayhub.tool.extension.
 */
fun <T : Any> SingleSubscribeProxy<T>.safeSubscribe(onSuccess: (T) -> Unit): Disposable =
        subscribeBy(onSuccess = onSuccess)

fun <T : Any> SingleSubscribeProxy<T>.subscribeSuccess(onSuccess: (T) -> Unit): Disposable =
        subscribeBy(onSuccess = onSuccess)

fun setLightStatusBar(activity: Activity, light: Boolean) {
    activity.lightStatusBar = light
}
