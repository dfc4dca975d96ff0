/*
 * Holds just a moment id string, with no further fields or behaviour.
 */
package com.valrerel.gayhub.event

class MomentDeletedEvent(val momentId: String)
