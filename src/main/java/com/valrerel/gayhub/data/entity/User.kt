/*
 * Holds a user's profile as the server sends it, with derived views: a non-null age, the hobby tag
 * list, IM info when an IM id exists, two completeness checks for the initial screens, and a check
 * against the fixed vest-account set.
 */
package com.valrerel.gayhub.data.entity

data class User(
    val uid: String,
    val nickname: String? = null,
    val header_url: String? = null,
    val sex: Int? = null,
    val account: String? = null,
    val birthday: String? = null,
    val constellation: String? = null,
    val abode: String? = null,
    val height: String? = null,
    val weight: String? = null,
    val job: String? = null,
    val character: String? = null,
    val character_id: String? = null,
    val hobby_tags: String? = null,
    val is_follow: Int? = null,
    val is_black: Int? = null,
    val follow_num: Int? = null,
    val comment_num: Int? = null,
    val age: Int? = null,
    val im_id: String? = null,
    val jpush_appkey: String? = null,
    val memberDisabled: Boolean = false
) {
    /**
     * A missing age reads as 0.
     */
    val safeAge: Int get() = age ?: 0

    /**
     * Splits on commas and drops empty pieces: "a,,b," gives [a, b], and null gives an empty list.
     */
    val tags: List<String> get() = hobby_tags?.split(",")?.filter { it.isNotEmpty() }.orEmpty()

    /**
     * Null without an im_id; jpush_appkey may still be null inside the result.
     */
    val availableImInfo: Authorization.ImInfo?
        get() = im_id?.let { Authorization.ImInfo(it, jpush_appkey) }

    /**
     * The fields the initial profile screen asks for.
     */
    fun isInfoCompleted(): Boolean =
        !nickname.isNullOrEmpty() && !birthday.isNullOrEmpty() && !abode.isNullOrEmpty() && !header_url.isNullOrEmpty()

    /**
     * The fields the initial tag screen asks for.
     */
    fun isTagCompleted(): Boolean =
        !job.isNullOrEmpty() && !character_id.isNullOrEmpty() && !hobby_tags.isNullOrEmpty()

    companion object {
        /**
         * Review ("vest") accounts sign in without an SMS code.
         */
        private val vestAccounts = setOf("13800000000")

        // A null account is never in the set, so it gives false.
        fun isVestAccount(account: String?): Boolean = account in vestAccounts
    }
}
