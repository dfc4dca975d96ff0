/*
 * Wraps the nullable new_follow_me flag, so null stays distinct from false.
 */
package com.valrerel.gayhub.data.entity

data class NewInfo(val new_follow_me: Boolean?)
