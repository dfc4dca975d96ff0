/*
 * One page of list results; out T makes it covariant in its item type.
 */
package com.valrerel.gayhub.data.entity

open class ListData<out T>(val page: String, val list_num: Int, val list: List<T>)
