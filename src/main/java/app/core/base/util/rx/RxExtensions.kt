package app.core.base.util.rx

import com.uber.autodispose.CompletableSubscribeProxy
import com.uber.autodispose.SingleSubscribeProxy
import com.valrerel.gayhub.tool.extension.subscribeBy
import io.reactivex.disposables.Disposable

/**
 * Forward to com.valrerel.gayhub.tool.extension.subscribeBy.
 */
fun <T : Any> SingleSubscribeProxy<T>.subscribeSuccess(onSuccess: (T) -> Unit): Disposable =
        subscribeBy(onSuccess = onSuccess)

fun CompletableSubscribeProxy.subscribeComplete(onComplete: () -> Unit): Disposable =
        subscribeBy(onComplete = onComplete)
