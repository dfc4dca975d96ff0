/*
 * Fieldless class; instances carry no payload and differ only by identity.
 */
package com.valrerel.gayhub.event

class NewCommentEvent
