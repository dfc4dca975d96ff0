package com.valrerel.gayhub.tool

/**
 * Singleton Action whose values pair a String with a Boolean.
 */
object LikeAction : Action()
