/*
 * Ties each payment choice to its string code.
 */
package com.valrerel.gayhub.ui.member

enum class PayMethod(val code: String) {
    WECHAT("wx"),
    ALIPAY("alipay"),
    UNKNOWN("unknown")
}
