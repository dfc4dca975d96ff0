package com.valrerel.gayhub.tool.rx

import com.uber.autodispose.SingleSubscribeProxy
import com.valrerel.gayhub.tool.extension.onErrorDefault
import io.reactivex.disposables.Disposable
import com.valrerel.gayhub.tool.extension.subscribeBy as toolSubscribeBy

/**
 * Forwards to com.valrerel.gayhub.tool.extension.subscribeBy.
 */
fun <T : Any> SingleSubscribeProxy<T>.subscribeBy(
        onError: (Throwable) -> Unit = onErrorDefault,
        onSuccess: (T) -> Unit = {}
): Disposable = toolSubscribeBy(onError, onSuccess)
