/*
 * Wraps a no-argument Kotlin lambda as an RxJava Action, calling it on each run.
 */
package app.ui.ext

import io.reactivex.functions.Action

class Function0Runnable(val block: () -> Unit) : Action {
    override fun run() {
        block()
    }
}
