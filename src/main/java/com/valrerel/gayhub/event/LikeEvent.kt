/*
 * Pairs a moment id with a like state; checked simply returns isLike.
 */
package com.valrerel.gayhub.event

class LikeEvent(val momentId: String, val isLike: Boolean) {
    val checked get() = isLike
}
