package com.valrerel.gayhub.util.ext

import com.uber.autodispose.SingleSubscribeProxy
import com.valrerel.gayhub.tool.extension.onErrorDefault
import com.valrerel.gayhub.tool.extension.subscribeBy
import io.reactivex.disposables.Disposable

/**
 * The name ChatActivity imports; forwards to com.valrerel.gayhub.tool.extension.subscribeBy.
 */
fun <T : Any> SingleSubscribeProxy<T>.subscribeWithErrorHandler(
        onError: (Throwable) -> Unit = onErrorDefault,
        onSuccess: (T) -> Unit = {}
): Disposable = subscribeBy(onError, onSuccess)
