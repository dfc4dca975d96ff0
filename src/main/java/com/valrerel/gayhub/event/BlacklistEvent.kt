/*
 * Carries a user id and a blacklist state; checked simply returns isBlack.
 */
package com.valrerel.gayhub.event

class BlacklistEvent(val uid: String, val isBlack: Boolean) {
    val checked get() = isBlack
}
