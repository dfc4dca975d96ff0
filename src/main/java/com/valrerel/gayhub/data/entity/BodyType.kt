/*
 * Pairs an optional id with the character text of one choice.
 */
package com.valrerel.gayhub.data.entity

data class BodyType(val id: Long?, val character: String)
