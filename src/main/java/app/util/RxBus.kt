/*
 * Process-wide event bus: post pushes any object into one serialized relay, and each observe
 * variant filters it by class into a Flowable. Subscribers only get events posted after they
 * subscribe, and the BUFFER strategy queues events a slow subscriber has not consumed yet.
 */
package app.util

import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import kotlin.reflect.KClass

object RxBus {
    // PublishRelay -> RxJava -> PublishSubject
    // Relay -> RxJava -> Subject
    private val relay: Relay<Any> = PublishRelay.create<Any>().toSerialized()

    fun post(event: Any) {
        relay.accept(event)
    }

    fun <T : Any> observe(eventType: Class<T>): Flowable<T> =
        relay.ofType(eventType).toFlowable(BackpressureStrategy.BUFFER)

    fun <T : Any> observe(eventType: KClass<T>): Flowable<T> =
        relay.ofType(eventType.java).toFlowable(BackpressureStrategy.BUFFER)

    inline fun <reified T : Any> observeAll(): Flowable<T> = observe(T::class)

    inline fun <reified T : Any> event(): Flowable<T> = observe(T::class)

    fun <T : Any> event(type: KClass<T>): Flowable<T> = observe(type)
}
