/*
 * Supplies the Unit value that toSingle emits when the resend Completable completes.
 */
package com.valrerel.gayhub.ui.join

import java.util.concurrent.Callable

class ResendUnitCallable : Callable<Unit> {
    override fun call() {}

    companion object {
        val instance = ResendUnitCallable()
    }
}
