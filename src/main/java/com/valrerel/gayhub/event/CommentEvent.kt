/*
 * Carries a single moment id string and no other data.
 */
package com.valrerel.gayhub.event

class CommentEvent(val momentId: String)
