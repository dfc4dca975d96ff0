package com.valrerel.gayhub.data.entity

import java.math.BigDecimal

/**
 * The result of my_vip_card: my membership and the packages on sale.
 */
data class MyVipInfo(val user: UserVip, val list: List<Vip>) {

    data class UserVip(
        val is_vip: Int? = null,
        /** Expiry in Unix seconds. */
        val vip_time: Long? = null
    ) {
        @get:JvmName("isVipValue")
        val isVip: Boolean get() = is_vip == 1

        fun isVip(): Boolean = isVip
    }

    data class Vip(
        val vip_card_id: String,
        /** Months. */
        val exp_time: Int?,
        val vip_money: BigDecimal?,
        val app_money: BigDecimal?,
        val level_name: String?,
        val app_name: String?,
        val remark: String?
    )
}
