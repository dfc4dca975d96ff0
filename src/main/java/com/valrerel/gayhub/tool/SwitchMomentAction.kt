/*
 * Declares a singleton Action subclass that adds no members of its own.
 */
package com.valrerel.gayhub.tool

object SwitchMomentAction : Action()
