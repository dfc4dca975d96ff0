/*
 * Runs on each subscription: it sets the handler's emitter before registering the handler, so no
 * callback finds it unset, then requests the code.
 */
package com.valrerel.gayhub.ui.join

import cn.smssdk.SMSSDK
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class SendCodeOnSubscribe(
    private val handler: SmsEventHandler,
    private val phone: String
) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        handler.emitter = emitter
        SMSSDK.registerEventHandler(handler)
        SMSSDK.getVerificationCode("86", phone)
    }
}
