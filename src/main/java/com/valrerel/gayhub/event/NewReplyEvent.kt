/*
 * Payload-free class; instances differ only by identity, never by content.
 */
package com.valrerel.gayhub.event

class NewReplyEvent
