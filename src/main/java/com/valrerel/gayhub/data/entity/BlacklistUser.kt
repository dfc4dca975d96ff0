/*
 * Wraps one User under the user_info key of an entry.
 */
package com.valrerel.gayhub.data.entity

data class BlacklistUser(val user_info: User)
