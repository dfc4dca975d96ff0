/*
 * One user row in the friend lists, with read and follow flags.
 */
package com.valrerel.gayhub.ui.profile

data class Friend(
    val id: String,
    val uid: String,
    val avatar: String?,
    val nickname: String?,
    val age: String?,
    val info: String,
    val isRead: Boolean,
    val isFollowed: Boolean
)
