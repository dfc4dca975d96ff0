package app.main.core.util.rx

import com.uber.autodispose.SingleSubscribeProxy
import com.valrerel.gayhub.tool.extension.subscribeBy
import io.reactivex.disposables.Disposable

/**
 * Forwards to com.valrerel.gayhub.tool.extension.subscribeBy.
 */
fun <T : Any> SingleSubscribeProxy<T>.subscribeOnSuccess(onSuccess: (T) -> Unit): Disposable =
        subscribeBy(onSuccess = onSuccess)
