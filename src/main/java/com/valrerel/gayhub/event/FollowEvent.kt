/*
 * Carries a user id and a follow state; checked simply returns isFollow.
 */
package com.valrerel.gayhub.event

class FollowEvent(val uid: String, val isFollow: Boolean) {
    val checked get() = isFollow
}
