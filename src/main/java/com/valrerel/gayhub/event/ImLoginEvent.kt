/*
 * Carries no data, so only its type tells it apart from other classes.
 */
package com.valrerel.gayhub.event

class ImLoginEvent
