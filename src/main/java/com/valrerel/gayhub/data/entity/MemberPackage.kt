package com.valrerel.gayhub.data.entity

import java.math.BigDecimal

/**
 * One package card on the member screens.
 */
data class MemberPackage(
    val id: String,
    val duration: CharSequence,
    val price: BigDecimal,
    val perMonthPrice: BigDecimal,
    val selected: Boolean,
    val topText: String? = null
) {
    var theCheapest = false
}
