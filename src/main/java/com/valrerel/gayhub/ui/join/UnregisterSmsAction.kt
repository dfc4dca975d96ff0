/*
 * Unregisters the send handler; run from doFinally, so it runs on completion, error or disposal.
 */
package com.valrerel.gayhub.ui.join

import cn.smssdk.SMSSDK
import io.reactivex.functions.Action

class UnregisterSmsAction(
    private val handler: SmsEventHandler
) : Action {
    override fun run() {
        SMSSDK.unregisterEventHandler(handler)
    }
}
