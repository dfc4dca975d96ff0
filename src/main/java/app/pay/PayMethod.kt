/*
 * Payment methods, each carrying its own short code string.
 */
package app.pay

/**
 * 支付方法
 */
enum class PayMethod(
    val code: String
) {
    WECHAT("wx"),
    ALIPAY("alipay"),
    UNKNOWN("unknown")
}
