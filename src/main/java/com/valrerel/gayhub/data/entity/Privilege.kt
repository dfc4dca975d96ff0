package com.valrerel.gayhub.data.entity

/**
 * A member privilege from the equity_list config entry.
 */
data class Privilege(val name: String, val imageUrl: String?)
