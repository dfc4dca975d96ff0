/*
 * Adapts a one-argument Kotlin lambda to an RxJava Consumer by passing each accepted value
 * straight through.
 */
package app.ui.ext

import io.reactivex.functions.Consumer

class Function1Consumer(val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
