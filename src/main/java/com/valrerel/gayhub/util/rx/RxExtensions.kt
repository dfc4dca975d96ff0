package com.valrerel.gayhub.util.rx

import com.uber.autodispose.SingleSubscribeProxy
import com.valrerel.gayhub.tool.extension.onErrorDefault
import io.reactivex.disposables.Disposable
import com.valrerel.gayhub.tool.extension.subscribeBy as toolSubscribeBy

/**
 * The names these callers import; each forwards to com.valrerel.gayhub.tool.extension.subscribeBy.
 */
fun <T : Any> SingleSubscribeProxy<T>.subscribeBy(
        onError: (Throwable) -> Unit = onErrorDefault,
        onSuccess: (T) -> Unit = {}
): Disposable = toolSubscribeBy(onError, onSuccess)

fun <T : Any> SingleSubscribeProxy<T>.safeSubscribe(onSuccess: (T) -> Unit): Disposable =
        toolSubscribeBy(onSuccess = onSuccess)
