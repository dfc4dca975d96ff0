/*
 * Unchecked exception that carries only a text message and no cause.
 */
package com.valrerel.gayhub.exception

class JMessageException(message: String) : RuntimeException(message)
