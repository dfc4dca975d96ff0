/*
 * Key names for stored collections of visited and followed user ids.
 */
package com.valrerel.gayhub

object PaperKeys {
    const val visitedUserIds = "visited_user_ids"
    const val followedUserIds = "followed_user_ids"
}
