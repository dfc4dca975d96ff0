/*
 * A single shared Action object, since it carries no data.
 */
package com.valrerel.gayhub.tool

object ShareAction : Action()
