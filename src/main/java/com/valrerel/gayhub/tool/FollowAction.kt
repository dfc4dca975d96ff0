/*
 * Marker action for following; register mode decides whether membership is checked.
 */
package com.valrerel.gayhub.tool

object FollowAction : Action()
