/*
 * Names shared-preference keys as constants, so writers and readers agree.
 */
package app.route

object PrefKeys {
    // 是否第一次显示协议
    const val FIRST_SHOW_AGREEMENT = "first_show_agreement"
    // 是否已同意协议
    const val AGREE_AGREEMENT = "agree_agreement"
    const val SEEKING_ATTENTION = "seeking_attention"
}
