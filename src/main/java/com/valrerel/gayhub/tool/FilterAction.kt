/*
 * Marker action for filtering; Actions.request runs the full intercept chain.
 */
package com.valrerel.gayhub.tool

object FilterAction : Action()
