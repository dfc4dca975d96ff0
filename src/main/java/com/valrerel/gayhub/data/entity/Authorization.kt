package com.valrerel.gayhub.data.entity

/**
 * The result of phone_login and mob_tech_login; kept in Globals.auth.
 */
data class Authorization(val baseInfo: BaseInfo, val imInfo: ImInfo?) {

    data class BaseInfo(
        val uid: String,
        val token: String,
        val isInfoCompleted: Boolean = false,
        val isTagCompleted: Boolean = false
    )

    data class ImInfo(val im_id: String?, val jpush_appkey: String?)
}
