/*
 * One image of a moment: an optional id and an optional URL.
 */
package com.valrerel.gayhub.data.entity

data class Image(val img_id: Long?, val img_url: String?)
