/*
 * Class without fields or members, so its type alone conveys any meaning.
 */
package com.valrerel.gayhub.event

class NewFollowerEvent
