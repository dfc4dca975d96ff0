/*
 * Empty class with no fields, members or state of its own.
 */
package com.valrerel.gayhub.event

class NewVisitorEvent
