package com.valrerel.gayhub.java

/**
 * An EventBus message carrying one text.
 */
class MessageWrap private constructor(val message: String) {
    companion object {
        @JvmStatic
        fun getInstance(message: String): MessageWrap = MessageWrap(message)
    }
}
