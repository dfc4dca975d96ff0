/*
 * Marker action for deleting an image, gated by the full intercept chain.
 */
package com.valrerel.gayhub.tool

object DeleteImageAction : Action()
