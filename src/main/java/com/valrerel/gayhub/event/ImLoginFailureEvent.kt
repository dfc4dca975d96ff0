/*
 * Empty class with no fields, so receivers can only react to its type.
 */
package com.valrerel.gayhub.event

class ImLoginFailureEvent
