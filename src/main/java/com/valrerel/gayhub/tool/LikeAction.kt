package com.valrerel.gayhub.tool

/**
 * A like or unlike; in NEW register mode it skips the VIP check, as FollowAction does.
 */
object LikeAction : Action()
