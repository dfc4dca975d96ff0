/*
 * Turns the SMSSDK callback for a resend into the result of a Completable emitter.
 */
package com.valrerel.gayhub.ui.join

import cn.smssdk.EventHandler
import cn.smssdk.SMSSDK
import io.reactivex.CompletableEmitter

class PinSmsEventHandler : EventHandler() {
    /**
     * Must be set by ResendCodeOnSubscribe before registration, or a callback throws.
     */
    lateinit var emitter: CompletableEmitter

    override fun afterEvent(event: Int, result: Int, data: Any?) {
        // SMSSDK codes: result -1 for event 2 completes, anything else fails
        if (result == SMSSDK.RESULT_COMPLETE && event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
            emitter.onComplete()
        } else {
            // Uses the SDK's Throwable when one is given, otherwise a generic RuntimeException.
            emitter.onError(data as? Throwable ?: RuntimeException("sendPinCode error"))
        }
    }
}
