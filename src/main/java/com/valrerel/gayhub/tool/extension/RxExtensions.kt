/*
 * Adapts Kotlin lambdas to the Consumer and Action types that AutoDispose's subscribe proxies
 * take. There is one subscribeBy for each proxy kind: Single, Maybe, Observable, Flowable and
 * Completable. Each wrapper only forwards to the given lambda. The returned Disposable is the
 * proxy's own.
 */
package com.valrerel.gayhub.tool.extension

import com.uber.autodispose.CompletableSubscribeProxy
import com.uber.autodispose.FlowableSubscribeProxy
import com.uber.autodispose.MaybeSubscribeProxy
import com.uber.autodispose.ObservableSubscribeProxy
import com.uber.autodispose.SingleSubscribeProxy
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins

/**
 * RxKotlin's subscribeBy for AutoDispose subscribe proxies, in RxKotlin's parameter order (onError
 * first). An error with no onError goes to RxJavaPlugins.onError, where the app's global error
 * handler is installed.
 */
internal val onErrorDefault: (Throwable) -> Unit = { RxJavaPlugins.onError(it) }
/**
 * One shared no-op, so a caller that passes only onNext or onSuccess ignores completion.
 */
private val onCompleteStub: () -> Unit = {}

/**
 * A trailing lambda binds to the last parameter, onSuccess, while onError keeps its default.
 */
fun <T : Any> SingleSubscribeProxy<T>.subscribeBy(
        onError: (Throwable) -> Unit = onErrorDefault,
        onSuccess: (T) -> Unit = {}
): Disposable = subscribe(Consumer { onSuccess(it) }, Consumer { onError(it) })

/**
 * The name makes a lone lambda read as the success handler, never as onError.
 */
fun <T : Any> SingleSubscribeProxy<T>.subscribeOnSuccess(onSuccess: (T) -> Unit): Disposable =
        subscribeBy(onSuccess = onSuccess)

/**
 * A Maybe signals either success or completion, not both, so an empty Maybe runs only onComplete.
 */
fun <T : Any> MaybeSubscribeProxy<T>.subscribeBy(
        onError: (Throwable) -> Unit = onErrorDefault,
        onComplete: () -> Unit = onCompleteStub,
        onSuccess: (T) -> Unit = {}
): Disposable = subscribe(Consumer { onSuccess(it) }, Consumer { onError(it) }, Action { onComplete() })

fun <T : Any> ObservableSubscribeProxy<T>.subscribeBy(
        onError: (Throwable) -> Unit = onErrorDefault,
        onComplete: () -> Unit = onCompleteStub,
        onNext: (T) -> Unit = {}
): Disposable = subscribe(Consumer { onNext(it) }, Consumer { onError(it) }, Action { onComplete() })

fun <T : Any> FlowableSubscribeProxy<T>.subscribeBy(
        onError: (Throwable) -> Unit = onErrorDefault,
        onComplete: () -> Unit = onCompleteStub,
        onNext: (T) -> Unit = {}
): Disposable = subscribe(Consumer { onNext(it) }, Consumer { onError(it) }, Action { onComplete() })

/**
 * Completable's proxy takes the Action first and the Consumer second, the reverse of the other
 * overloads.
 */
fun CompletableSubscribeProxy.subscribeBy(
        onError: (Throwable) -> Unit = onErrorDefault,
        onComplete: () -> Unit = onCompleteStub
): Disposable = subscribe(Action { onComplete() }, Consumer { onError(it) })
